// Stand-in for the Paper server API (no registry serves it): only what is called.
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {
    void setDamage(int damage);
}
