// Stand-in for the Paper server API (no registry serves it): only what is called.
package org.bukkit.persistence;

/** Only the two types VGraves and triumph-gui store. */
public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);
    PersistentDataType<Byte, Byte> BYTE = new PrimitivePersistentDataType<>(Byte.class);

    Class<C> getComplexType();

    record PrimitivePersistentDataType<T>(Class<T> type) implements PersistentDataType<T, T> {
        @Override
        public Class<T> getComplexType() {
            return type;
        }
    }
}
