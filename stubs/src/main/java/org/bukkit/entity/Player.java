// Stand-in for the Paper server API (no registry serves it): only what is called.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;

public interface Player extends HumanEntity, OfflinePlayer {
    int getTotalExperience();

    void setTotalExperience(int exp);

    int getLevel();

    void setLevel(int level);

    float getExp();

    void setExp(float exp);
}
