// Stand-in for Bukkit's MinecraftFont: an AWT font of about the game's size.
package org.bukkit.map;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.image.BufferedImage;

public class MinecraftFont {

    public static final MinecraftFont Font = new MinecraftFont();

    final Font awt = new Font(java.awt.Font.MONOSPACED, java.awt.Font.BOLD, 10);
    final FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics().getFontMetrics(awt);

    public int getWidth(String text) { return metrics.stringWidth(text); }
}
