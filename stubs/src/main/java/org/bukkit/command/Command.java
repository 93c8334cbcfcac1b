// Stand-in for Bukkit's Command: the name a plugin.yml command is registered under.
package org.bukkit.command;

public class Command {

    private final String name;

    public Command(String name) { this.name = name; }

    public String getName() { return name; }
}
