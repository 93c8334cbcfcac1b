// Stand-in for Bukkit's Material: the map items.
package org.bukkit;

public enum Material {
    MAP, FILLED_MAP;

    public static Material getMaterial(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
