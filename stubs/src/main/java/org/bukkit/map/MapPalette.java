// Stand-in for Bukkit's MapPalette: 256 colours of 3 bits red, 3 green, 2 blue.
package org.bukkit.map;

import java.awt.Color;

public final class MapPalette {

    private MapPalette() {}

    public static byte matchColor(int r, int g, int b) {
        return (byte) (Math.round(r * 7 / 255f) << 5 | Math.round(g * 7 / 255f) << 2 | Math.round(b * 3 / 255f));
    }

    public static Color getColor(byte c) {
        return new Color((c >> 5 & 7) * 255 / 7, (c >> 2 & 7) * 255 / 7, (c & 3) * 85);
    }
}
