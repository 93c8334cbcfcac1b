package com.dalleto.captcha;

import java.util.Random;

import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapPalette;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.map.MinecraftFont;

/**
 * Renders a captcha code into a 128x128 map, using only core map-canvas
 * calls (pixels + built-in font text).
 */
public class MapCodeRenderer extends MapRenderer {

    private final String code;
    private boolean drawn = false;

    public MapCodeRenderer(String code) {
        // Non-contextual: one image is drawn and shared by every viewer of this map.
        super(false);
        this.code = code;
    }

    @Override
    public void render(MapView map, MapCanvas canvas, Player player) {
        // The canvas keeps its pixels between calls, so one draw is enough. This also fixes the
        // random noise after the first frame.
        if (drawn) return; // draw only once
        drawn = true;

        // Map palette colors.
        byte bg = MapPalette.matchColor(18, 26, 44);
        byte noise = MapPalette.matchColor(38, 52, 82);
        byte panel = MapPalette.matchColor(226, 230, 238);
        byte frame = MapPalette.matchColor(0, 180, 220);

        // Dark background.
        for (int x = 0; x < 128; x++)
            for (int y = 0; y < 128; y++)
                canvas.setPixel(x, y, bg);

        // Speckle noise over the background.
        Random rnd = new Random();
        // 140 random pixels. Some may land where the card is drawn next, and the card paints over
        // them.
        for (int i = 0; i < 140; i++) {
            canvas.setPixel(rnd.nextInt(128), rnd.nextInt(128), noise);
        }

        // Readable light card with an aqua border.
        int px0 = 10, py0 = 46, px1 = 118, py1 = 82;
        // The bounds are inclusive, so the card is 109 x 37 pixels, with a 1-pixel frame on its
        // outer edge.
        for (int x = px0; x <= px1; x++) {
            for (int y = py0; y <= py1; y++) {
                boolean edge = (x == px0 || x == px1 || y == py0 || y == py1);
                canvas.setPixel(x, y, edge ? frame : panel);
            }
        }

        // The code, spaced and centered, drawn with the built-in font.
        String display = spaced(code);
        int width = MinecraftFont.Font.getWidth(display);
        // Centres the text; a width of 60 gives x = 34. Wider text is clamped to x = 13, which
        // leaves padding inside the frame.
        int x = (128 - width) / 2;
        if (x < px0 + 3) x = px0 + 3;
        // Inside the card's vertical range of 46..82.
        int y = 59;
        canvas.drawText(x, y, MinecraftFont.Font, display);
    }

    /** "ABCDE" -> "A B C D E" — spacing aids character separation on the small font. */
    private String spaced(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (i > 0) sb.append(' ');
            sb.append(s.charAt(i));
        }
        return sb.toString();
    }
}
