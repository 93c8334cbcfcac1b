package com.dalleto.captcha;

import com.dalleto.AquaAntiBot;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Tracks players awaiting web verification: it polls the website for the player's
 * server token, and when they've verified on the website it advances them straight
 * to the in-game code-entry captcha. While pending they are frozen and shown a
 * clickable verify link.
 */
public class VerifyManager {

    private final AquaAntiBot plugin;
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    private static class Session {
        final String ip;
        final String token;
        final Location lock;
        BukkitTask poll;
        BukkitTask timeout;

        Session(String ip, String token, Location lock) {
            this.ip = ip;
            this.token = token;
            this.lock = lock;
        }
    }

    public VerifyManager(AquaAntiBot plugin) {
        this.plugin = plugin;
    }

    public boolean isActive(UUID uuid) {
        return sessions.containsKey(uuid);
    }

    public Location getLock(UUID uuid) {
        Session s = sessions.get(uuid);
        return s == null ? null : s.lock;
    }

    /** Begin verifying a player: send the link, freeze them, and start polling. */
    public void start(final Player player, final String ip, String token) {
        // A missing token ends the join here; no session or tasks are created.
        if (token == null) {
            player.kickPlayer(plugin.color("&cVerification error. Rejoin to try again."));
            return;
        }

        Session session = new Session(ip, token, player.getLocation());
        // The session is stored before the tasks are scheduled, so the first poll finds it.
        sessions.put(player.getUniqueId(), session);

        sendLink(player, token);

        // Poll the website for the verification status on an interval (async).
        int pollSeconds = Math.max(1, plugin.getConfig().getInt("verify.poll-interval-seconds", 3));
        // Runs off the main thread so the website request never stalls the server tick.
        session.poll = plugin.getServer().getScheduler().runTaskTimerAsynchronously(
                plugin, () -> poll(player), 20L * pollSeconds, 20L * pollSeconds);

        // Give up after a while so a player can't sit frozen forever.
        int timeoutSeconds = Math.max(10, plugin.getConfig().getInt("verify.timeout-seconds", 120));
        session.timeout = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // Whoever removes the session first, the timeout or a poll result, is the only one
            // that acts.
            if (sessions.remove(player.getUniqueId()) != null) {
                cancelTasks(session);
                if (player.isOnline()) {
                    player.kickPlayer(plugin.color("&cVerification timed out.\n&7Rejoin to try again."));
                }
            }
        }, 20L * timeoutSeconds);
    }

    /** Async: ask the website for this player's token status. */
    private void poll(final Player player) {
        final Session session = sessions.get(player.getUniqueId());
        // The session may have been removed on the main thread between polls.
        if (session == null) return; // already resolved / cancelled

        String status = plugin.getWebClient().pollStatus(session.token);
        if (plugin.getConfig().getBoolean("debug", false)) {
            plugin.getLogger().info("[Verify] " + player.getName() + " status=" + status);
        }

        if ("verified".equals(status)) {
            // Back to the main thread to advance them to the code captcha.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                // Removing again on the main thread means exactly one of verified, expired and
                // timeout takes effect.
                if (sessions.remove(player.getUniqueId()) == null) return; // raced a timeout
                cancelTasks(session);
                if (player.isOnline()) {
                    plugin.getCaptchaManager().start(player, session.ip);
                }
            });
        } else if ("expired".equals(status) || "none".equals(status)) {
            // This runs on the async thread; pendingTokens is a ConcurrentHashMap.
            plugin.getPendingTokens().remove(session.ip);
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                if (sessions.remove(player.getUniqueId()) == null) return;
                cancelTasks(session);
                if (player.isOnline()) {
                    player.kickPlayer(plugin.color("&cVerification link expired.\n&7Rejoin to get a fresh one."));
                }
            });
        }
        // Any other status -> keep polling.
    }

    /** Send the verify link: a clickable line, or the plain URL as a fallback. */
    private void sendLink(Player player, String token) {
        String base = plugin.getConfig().getString("website.url", "https://verify-portal.example");
        base = base.replaceAll("/+$", "");
        String url = base + "/v/" + token;

        player.sendMessage(plugin.prefix("&b&lVerify to play"));
        player.sendMessage(plugin.prefix("&7Click the link below, log in with Discord, then come back."));

        // Adventure component with a real clickable link.
        try {
            Component link = Component.text(url, NamedTextColor.AQUA)
                    .decorate(TextDecoration.UNDERLINED)
                    .clickEvent(ClickEvent.openUrl(url))
                    .hoverEvent(HoverEvent.showText(Component.text("Open in your browser")));
            player.sendMessage(link);
        } catch (Throwable t) {
            player.sendMessage(plugin.color("&b" + url));
        }

        player.sendMessage(plugin.prefix("&8You are frozen until you verify."));
    }

    /**
     * Safe to call with no session; the poll and timeout tasks are cancelled only when one
     * existed.
     */
    public void cancel(UUID uuid) {
        Session session = sessions.remove(uuid);
        if (session != null) cancelTasks(session);
    }

    private void cancelTasks(Session session) {
        if (session.poll != null) session.poll.cancel();
        if (session.timeout != null) session.timeout.cancel();
    }
}
