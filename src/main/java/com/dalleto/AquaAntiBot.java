/*
 * Wires the verification components together and holds the per-IP state they share. onEnable
 * builds the VPN checker, web client, both managers and the two listeners only after the AquaCore
 * hook reports available, and those parts reach back through the getters and flag/consume methods.
 * The three IP-keyed collections are concurrent because VerifyManager's asynchronous poll removes
 * pending tokens off the main thread. A player counts as frozen while either manager holds a
 * session, and a solved code captcha whitelists the IP through AquaCore and clears every per-IP
 * entry.
 */
package com.dalleto;

import com.dalleto.captcha.CaptchaManager;
import com.dalleto.captcha.VerifyManager;
import com.dalleto.hooks.AquaCoreHook;
import com.dalleto.listeners.CaptchaListener;
import com.dalleto.listeners.PreLoginListener;
import com.dalleto.utils.VpnChecker;
import com.dalleto.utils.WebClient;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * AquaAntiBot — verifies players via the AquaAntiBot website (Discord login +
 * code-entry human check) before letting them on the server.
 *
 * Flow:
 *   new IP -> VPN check -> Discord gate -> anti-bot code on map in chat -> real player
 */
public class AquaAntiBot extends JavaPlugin {

    /**
     * Set in onEnable, so getInstance returns null before the plugin has been enabled.
     */
    private static AquaAntiBot instance;

    private AquaCoreHook aquaCoreHook;
    private VpnChecker vpnChecker;
    private WebClient webClient;
    private CaptchaManager captchaManager;
    private VerifyManager verifyManager;

    // ip -> website server token issued at login time
    private final Map<String, String> pendingTokens = new ConcurrentHashMap<>();
    // ips flagged for automatic web verification
    private final Set<String> needsWebVerify = ConcurrentHashMap.newKeySet();
    // ips flagged for the anti-bot code captcha
    private final Set<String> needsCaptcha = ConcurrentHashMap.newKeySet();

    @Override
    public void onEnable() {
        // Assigned before the AquaCore check, so getInstance still returns this plugin when
        // enabling aborts below.
        instance = this;
        saveDefaultConfig();

        aquaCoreHook = new AquaCoreHook();
        // On a missing AquaCore API the plugin disables itself and returns before any manager or
        // listener is created, leaving those fields null.
        if (!aquaCoreHook.isAvailable()) {
            getLogger().severe("AquaCore API not found! Disabling AquaAntiBot.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        vpnChecker = new VpnChecker(this);
        webClient = new WebClient(this);
        captchaManager = new CaptchaManager(this);
        verifyManager = new VerifyManager(this);

        getServer().getPluginManager().registerEvents(new PreLoginListener(this), this);
        getServer().getPluginManager().registerEvents(new CaptchaListener(this), this);

        getLogger().info(ChatColor.GREEN + "AquaAntiBot enabled!");
        getLogger().info("Website: " + getConfig().getString("website.url"));
        getLogger().info("VPN check: " + (getConfig().getBoolean("anti-vpn.enabled", true) ? "ON" : "OFF"));
    }

    @Override
    public void onDisable() {
        getLogger().info("AquaAntiBot disabled.");
    }

    public static AquaAntiBot getInstance() { return instance; }
    public AquaCoreHook getAquaCoreHook() { return aquaCoreHook; }
    public VpnChecker getVpnChecker() { return vpnChecker; }
    public WebClient getWebClient() { return webClient; }
    public CaptchaManager getCaptchaManager() { return captchaManager; }
    public VerifyManager getVerifyManager() { return verifyManager; }
    /**
     * Returns the live map, not a copy; VerifyManager removes expired tokens from it directly.
     */
    public Map<String, String> getPendingTokens() { return pendingTokens; }

    /**
     * Each flag/consume pair is one-shot: consume removes the IP and reports whether it was there,
     * so flag then consume gives true and a second consume gives false.
     */
    public void flagNeedsWebVerify(String ip) { needsWebVerify.add(ip); }
    public boolean consumeNeedsWebVerify(String ip) { return needsWebVerify.remove(ip); }
    public void flagNeedsCaptcha(String ip) { needsCaptcha.add(ip); }
    public boolean consumeNeedsCaptcha(String ip) { return needsCaptcha.remove(ip); }

    /** Whether a player is frozen by any active verification (web or code). */
    public boolean isFrozen(UUID uuid) {
        // A session in either manager freezes the player; they are released only once both have
        // dropped it.
        return verifyManager.isActive(uuid) || captchaManager.isActive(uuid);
    }

    /** The freeze-lock location for a player, or null if not frozen. */
    public Location getFreezeLock(UUID uuid) {
        // A web-verification lock wins over a captcha lock; null from both means the player is not
        // frozen.
        Location lock = verifyManager.getLock(uuid);
        return lock != null ? lock : captchaManager.getLock(uuid);
    }

    /** Called when a player solves the anti-bot code in chat. */
    public void onCaptchaSolved(String ip) {
        // Whitelists the IP first, then drops its token and both flags so a later join does not
        // re-enter verification.
        aquaCoreHook.whitelistIp(ip);
        pendingTokens.remove(ip);
        needsCaptcha.remove(ip);
        needsWebVerify.remove(ip);
        getLogger().info("[Captcha] Whitelisted " + ip);
    }

    /** IP string without any IPv6 zone id. */
    public String getPlayerIp(Player player) {
        // Returns null when the socket or its inet address is unavailable, so callers must handle
        // a null IP.
        if (player.getAddress() == null || player.getAddress().getAddress() == null) return null;
        String ip = player.getAddress().getAddress().getHostAddress();
        // An IPv6 zone suffix is cut off, e.g. "fe80::1%eth0" becomes "fe80::1"; without a '%'
        // indexOf gives -1 and the string is returned unchanged.
        int pct = ip.indexOf('%');
        return pct > 0 ? ip.substring(0, pct) : ip;
    }

    public String color(String msg) { return ChatColor.translateAlternateColorCodes('&', msg); }
    public String prefix(String msg) {
        // The configured prefix is joined to the message before translation, so '&' codes in both
        // parts become colours.
        return color(getConfig().getString("messages.prefix", "&b[AquaAntiBot] &r") + msg);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning false for other command names leaves them to the server's default handling.
        if (!command.getName().equalsIgnoreCase("aquaantibot")) return false;
        if (!sender.hasPermission("aquaantibot.admin")) {
            sender.sendMessage(ChatColor.RED + "No permission.");
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage(ChatColor.AQUA + "AquaAntiBot v" + getDescription().getVersion());
            sender.sendMessage(ChatColor.GRAY + "/aquaantibot reload | /aquaantibot status");
            return true;
        }
        if (args[0].equalsIgnoreCase("reload")) {
            // Both managers read their settings from getConfig at each call, so reloaded values
            // apply to sessions started afterwards.
            reloadConfig();
            sender.sendMessage(prefix("&aConfig reloaded."));
            return true;
        }
        if (args[0].equalsIgnoreCase("status")) {
            sender.sendMessage(ChatColor.AQUA + "=== AquaAntiBot ===");
            sender.sendMessage(ChatColor.GRAY + "AquaCore: " + ChatColor.GREEN + aquaCoreHook.isAvailable());
            sender.sendMessage(ChatColor.GRAY + "VPN check: " + ChatColor.GREEN + vpnChecker.isEnabled());
            sender.sendMessage(ChatColor.GRAY + "Website: " + ChatColor.WHITE + getConfig().getString("website.url"));
            sender.sendMessage(ChatColor.GRAY + "Pending tokens: " + ChatColor.GREEN + pendingTokens.size());
            // Counts the IPs AquaCore currently reports as whitelisted.
            sender.sendMessage(ChatColor.GRAY + "Whitelisted IPs: " + ChatColor.GREEN + aquaCoreHook.getWhitelistedIps().size());
            return true;
        }
        sender.sendMessage(ChatColor.RED + "Unknown. Usage: /aquaantibot reload|status");
        return true;
    }
}
