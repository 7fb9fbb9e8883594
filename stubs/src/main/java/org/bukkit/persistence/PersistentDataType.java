// Stand-in for the host's API (Bukkit): the types a persistent data container stores.
package org.bukkit.persistence;

public final class PersistentDataType<P, C> {
    public static final PersistentDataType<Long, Long> LONG = new PersistentDataType<>(Long.class);
    public static final PersistentDataType<String, String> STRING = new PersistentDataType<>(String.class);

    private final Class<C> complexType;

    private PersistentDataType(Class<C> complexType) {
        this.complexType = complexType;
    }

    public Class<C> getComplexType() {
        return complexType;
    }
}
