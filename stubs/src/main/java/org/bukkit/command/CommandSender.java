// Stand-in for Bukkit's CommandSender; as such it is the console, which has every permission.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public class CommandSender {

    private final String name;
    /** What this sender was sent, colour codes dropped. */
    public final List<String> messages = new ArrayList<>();

    public CommandSender(String name) { this.name = name; }

    public String getName() { return name; }

    public boolean hasPermission(String permission) { return true; }

    public void sendMessage(String message) {
        String text = message.replaceAll("\u00a7.", "");
        messages.add(text);
        System.out.println("[" + name + "] " + text);
    }
}
