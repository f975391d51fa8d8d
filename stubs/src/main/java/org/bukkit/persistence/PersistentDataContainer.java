// Stand-in for the Paper server API (no registry serves it): only what is called.
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    /** True when the key holds a value of that type. */
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);

    /** Null when the key is absent or holds another type. */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    void remove(NamespacedKey key);
}
