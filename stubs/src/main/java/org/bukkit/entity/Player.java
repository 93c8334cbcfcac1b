// Stand-in for Bukkit's Player: a player of the stand-in server, never op.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public class Player extends CommandSender {

    private final Server server;
    private final UUID uuid = UUID.randomUUID();
    private final InetSocketAddress address;
    private final PlayerInventory inventory = new PlayerInventory();
    public Location location;
    public boolean online = true;
    /** Why the player was kicked, colour codes dropped; null if not. */
    public String kickReason;

    public Player(Server server, String name, InetSocketAddress address, Location location) {
        super(name);
        this.server = server;
        this.address = address;
        this.location = location;
    }

    public UUID getUniqueId() { return uuid; }

    public InetSocketAddress getAddress() { return address; }

    public Location getLocation() { return location; }

    public World getWorld() { return location.world(); }

    public PlayerInventory getInventory() { return inventory; }

    /**
     * Does nothing here; Bukkit resends the inventory to the client.
     */
    public void updateInventory() {}

    public boolean isOnline() { return online; }

    /**
     * Always false here, even for ops; in Bukkit it follows the player's permissions.
     */
    @Override
    public boolean hasPermission(String permission) { return false; }

    /** A text component; its click link is shown after it. */
    public void sendMessage(Component message) {
        sendMessage(((TextComponent) message).content() + " <" + message.clickEvent().value() + ">");
    }

    public void kickPlayer(String reason) {
        kickReason = reason.replaceAll("\u00a7.", "");
        System.out.println(getName() + " was kicked: " + kickReason);
        server.quit(this);
    }
}
