package com.dalleto.captcha;

import java.util.ArrayList;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

/** Builds + gives the captcha map to a player, linking the map reflectively. */
public final class MapUtil {

    private MapUtil() {}

    /** Render the code onto a map and put it in the player's held hotbar slot. */
    public static void giveCodeMap(Player player, String code) {
        MapView view = Bukkit.createMap(player.getWorld());
        // Remove every default renderer, then add ours.
        for (MapRenderer r : new ArrayList<>(view.getRenderers())) {
            view.removeRenderer(r);
        }
        view.addRenderer(new MapCodeRenderer(code));

        ItemStack map = buildItem(view);
        // Selecting slot 4 puts the map in the player's hand. Whatever was in that slot is
        // replaced, and CaptchaManager clears the same slot when the code is solved.
        player.getInventory().setHeldItemSlot(4);
        player.getInventory().setItem(4, map);
        player.updateInventory();
    }

    private static ItemStack buildItem(MapView view) {
        int id = mapId(view);
        // Resolve the map material by name at runtime.
        Material mat = firstMaterial("FILLED_MAP", "MAP");
        ItemStack item = new ItemStack(mat);
        boolean linked = false;

        ItemMeta meta = item.getItemMeta();
        if (meta instanceof MapMeta mapMeta) {
            // Short-circuits: setMapId is only tried if setMapView fails.
            linked = trySetMapView(mapMeta, view) || trySetMapId(mapMeta, id);
            mapMeta.setDisplayName(ChatColor.AQUA + "Verification Map");
            item.setItemMeta(mapMeta);
        }
        // Fallback: damage value = map id.
        if (!linked) {
            // The last link method puts the id in the damage value, cast to short.
            item.setDurability((short) id);
        }
        return item;
    }

    private static Material firstMaterial(String... names) {
        for (String n : names) {
            Material m = Material.getMaterial(n);
            if (m != null) return m;
        }
        return Material.MAP;
    }

    /** The map id, via a reflective no-arg getter; 0 if unavailable. */
    private static int mapId(MapView view) {
        try {
            // Reflection plus a Number cast accepts a short or an int return type.
            Object id = MapView.class.getMethod("getId").invoke(view);
            return ((Number) id).intValue();
        } catch (Exception e) {
            // On failure the id is 0, so the damage fallback points at map 0.
            return 0;
        }
    }

    private static boolean trySetMapView(MapMeta meta, MapView view) {
        try {
            MapMeta.class.getMethod("setMapView", MapView.class).invoke(meta, view);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean trySetMapId(MapMeta meta, int id) {
        try {
            MapMeta.class.getMethod("setMapId", int.class).invoke(meta, id);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
