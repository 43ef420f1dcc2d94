// Stand-in for the host product's configuration item type, which this library counts CIs by.
package com.torrotro.deployit.plugin.api.reflect;

/**
 * A configuration item type, known by its name.
 */
public final class Type {

    private final String name;

    private Type(String name) {
        this.name = name;
    }

    public static Type valueOf(String name) {
        return new Type(name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Type && ((Type) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
