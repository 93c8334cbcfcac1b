// Stand-in for Bukkit's ChatColor: the colours the plugin uses.
package org.bukkit;

public enum ChatColor {
    GREEN('a'), RED('c'), AQUA('b'), GRAY('7'), WHITE('f');

    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override
    public String toString() { return "\u00a7" + code; }

    public static String translateAlternateColorCodes(char alt, String text) {
        return text.replaceAll(alt + "(?=[0-9a-fk-orA-FK-OR])", "\u00a7");
    }
}
