// Stand-in for Bukkit's JavaPlugin: what the plugin's main class gets from the server.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin {

    private Server server;
    private PluginDescriptionFile description;
    private File configFile;
    private URL pluginYml;
    private FileConfiguration config;
    private boolean enabled;

    /** Called by the server after loading, before enabling. */
    public void init(Server server, PluginDescriptionFile description, File dataFolder, URL pluginYml) {
        this.server = server;
        this.description = description;
        this.configFile = new File(dataFolder, "config.yml");
        this.pluginYml = pluginYml;
    }

    public void onEnable() {}

    public void onDisable() {}

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    public Server getServer() { return server; }

    public PluginDescriptionFile getDescription() { return description; }

    /**
     * Bukkit gives a plugin logger that prefixes messages with the plugin name, but this one is a
     * plain named logger.
     */
    public Logger getLogger() { return Logger.getLogger(description.getName()); }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() { config = new FileConfiguration(configFile.getPath()); }

    /** Copies the jar's config.yml to the data folder unless one is there. */
    public void saveDefaultConfig() {
        if (configFile.exists()) return;
        configFile.getParentFile().mkdirs();
        try (InputStream in = new URL(pluginYml, "config.yml").openStream()) {
            Files.copy(in, configFile.toPath());
        } catch (IOException e) {
            // A config.yml missing from the jar fails here with IllegalStateException, where
            // Bukkit throws IllegalArgumentException.
            throw new IllegalStateException(e);
        }
    }
}
