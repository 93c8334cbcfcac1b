// Stand-in for Bukkit's AsyncPlayerPreLoginEvent; the stand-in server fires it on its one thread.
package org.bukkit.event.player;

import java.net.InetAddress;

import org.bukkit.event.Event;

public class AsyncPlayerPreLoginEvent extends Event {

    /**
     * Only two results here; Bukkit also has KICK_FULL, KICK_BANNED and KICK_WHITELIST.
     */
    public enum Result { ALLOWED, KICK_OTHER }

    private final String name;
    private final InetAddress address;
    private Result result = Result.ALLOWED;
    private String kickMessage;

    public AsyncPlayerPreLoginEvent(String name, InetAddress address) {
        this.name = name;
        this.address = address;
    }

    public String getName() { return name; }

    public InetAddress getAddress() { return address; }

    public Result getLoginResult() { return result; }

    public String getKickMessage() { return kickMessage; }

    public void disallow(Result result, String message) {
        this.result = result;
        this.kickMessage = message;
    }
}
