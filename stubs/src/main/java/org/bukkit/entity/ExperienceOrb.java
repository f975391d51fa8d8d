// Stand-in for the Paper server API (no registry serves it): only what is called.
package org.bukkit.entity;

public interface ExperienceOrb extends Entity {
    int getExperience();

    void setExperience(int value);
}
