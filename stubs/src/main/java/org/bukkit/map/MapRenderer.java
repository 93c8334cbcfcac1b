// Stand-in for Bukkit's MapRenderer.
package org.bukkit.map;

import org.bukkit.entity.Player;

public abstract class MapRenderer {

    /**
     * The contextual flag is ignored here, where Bukkit keeps it.
     */
    protected MapRenderer(boolean contextual) {}

    public abstract void render(MapView map, MapCanvas canvas, Player player);
}
