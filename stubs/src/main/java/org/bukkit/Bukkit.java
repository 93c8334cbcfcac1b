// Stand-in for Bukkit's static entry point.
package org.bukkit;

import org.bukkit.map.MapView;

public final class Bukkit {

    private Bukkit() {}

    public static MapView createMap(World world) { return new MapView(); }
}
