// Stand-in for Bukkit's MapView: one canvas, kept between renders.
package org.bukkit.map;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class MapView {

    private static int ids;
    private final int id = ids++;
    private final List<MapRenderer> renderers = new ArrayList<>();
    public final MapCanvas canvas = new MapCanvas();

    public int getId() { return id; }

    public List<MapRenderer> getRenderers() { return renderers; }

    public void addRenderer(MapRenderer renderer) { renderers.add(renderer); }

    public boolean removeRenderer(MapRenderer renderer) { return renderers.remove(renderer); }

    /** What a player holding the map sees: every renderer draws on the canvas. */
    public MapCanvas render(Player player) {
        for (MapRenderer r : renderers) r.render(this, canvas, player);
        return canvas;
    }
}
