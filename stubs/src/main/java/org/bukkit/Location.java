// Stand-in for Bukkit's Location; a record, so every copy handed out stays as it was.
package org.bukkit;

public record Location(World world, double x, double y, double z) {
}
