// Stand-in for Bukkit's MapCanvas: 128x128 palette colours, written as PNG for a person to see.
package org.bukkit.map;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class MapCanvas {

    private final byte[] pixels = new byte[128 * 128];
    /** Every text drawn, in order. */
    public final List<String> texts = new ArrayList<>();

    public void setPixel(int x, int y, byte color) {
        if (x >= 0 && x < 128 && y >= 0 && y < 128) pixels[y * 128 + x] = color;
    }

    public byte getPixel(int x, int y) { return pixels[y * 128 + x]; }

    /** Draws the text in black, its top at y. */
    public void drawText(int x, int y, MinecraftFont font, String text) {
        texts.add(text);
        BufferedImage img = new BufferedImage(128, 128, BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D g = img.createGraphics();
        g.setFont(font.awt);
        g.drawString(text, x, y + font.metrics.getAscent());
        for (int i = 0; i < 128 * 128; i++) {
            if (img.getRGB(i % 128, i / 128) == -1) pixels[i] = MapPalette.matchColor(0, 0, 0);
        }
    }

    public void write(File file) throws IOException {
        BufferedImage img = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 128 * 128; i++) img.setRGB(i % 128, i / 128, MapPalette.getColor(pixels[i]).getRGB());
        ImageIO.write(img, "png", file);
    }
}
