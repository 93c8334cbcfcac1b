/*
 * Runs the in-game code-entry step, keeping one session per player UUID, and is started by
 * VerifyManager once the website reports the player verified. start draws a random code, records
 * the player's current location as the freeze lock, hands the code to MapUtil to draw on a held
 * map, and schedules a timeout kick. handleInput checks chat against the code: a match goes
 * through solve to the plugin's onCaptchaSolved, while too many misses or the timeout end the
 * session with a kick. Removing a session from the map is what releases the freeze, since isActive
 * and getLock read it.
 */
package com.dalleto.captcha;

import com.dalleto.AquaAntiBot;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Keeps a per-player code-entry captcha in progress. The player is frozen (held
 * still, on the lock location) and must type the code shown on a map in their
 * hand. Correct code -> IP whitelisted -> player is released and joins.
 */
public class CaptchaManager {

    // Unambiguous characters — no 0/O, 1/I, 5/S, 8/B lookalikes.
    private static final String CHARS = "ACDEFHJKLMNPRTUVWXY3479";

    private final AquaAntiBot plugin;
    private final Random random = new SecureRandom();
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    /**
     * attempts counts wrong answers; timeout is kept so solve and cancel can stop the pending
     * kick.
     */
    private static class Session {
        final String code;
        final String ip;
        final Location lock;
        int attempts;
        BukkitTask timeout;

        Session(String code, String ip, Location lock) {
            this.code = code;
            this.ip = ip;
            this.lock = lock;
        }
    }

    public CaptchaManager(AquaAntiBot plugin) {
        this.plugin = plugin;
    }

    public boolean isActive(UUID uuid) {
        return sessions.containsKey(uuid);
    }

    public Location getLock(UUID uuid) {
        Session s = sessions.get(uuid);
        return s == null ? null : s.lock;
    }

    /** Start the code-entry captcha for a player. */
    public void start(final Player player, String ip) {
        int length = plugin.getConfig().getInt("captcha.code-length", 5);
        String code = randomCode(length);

        // The lock is the location at the moment the captcha starts, which the freeze holds the
        // player to.
        Session session = new Session(code, ip, player.getLocation());
        sessions.put(player.getUniqueId(), session);

        MapUtil.giveCodeMap(player, code);
        player.sendMessage(plugin.prefix("&aOne last step!"));
        player.sendMessage(plugin.prefix("&7Read the code on the map in your hand"));
        player.sendMessage(plugin.prefix("&7and type it here in chat."));

        int seconds = plugin.getConfig().getInt("captcha.timeout-seconds", 60);
        // The delay is in ticks at 20 per second, so the default 60 seconds becomes 1200 ticks.
        // The task removes the session itself and kicks only if one was still there, so a solved
        // or cancelled session is never kicked.
        session.timeout = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (sessions.remove(player.getUniqueId()) != null && player.isOnline()) {
                player.kickPlayer(plugin.color("&cVerification timed out.\n&7Rejoin to try again."));
            }
        }, 20L * seconds);
    }

    /** A player typed something in chat while frozen. */
    public void handleInput(Player player, String input) {
        Session session = sessions.get(player.getUniqueId());
        if (session == null) return;

        // Spaces are stripped and case ignored, so "a c d e f" matches the code "ACDEF".
        if (input.trim().replace(" ", "").equalsIgnoreCase(session.code)) {
            solve(player, session);
            return;
        }

        session.attempts++;
        int max = plugin.getConfig().getInt("captcha.max-attempts", 3);
        // With the default maximum of 3, the first miss reports 2 left, the second 1, and the
        // third ends the session and kicks.
        if (session.attempts >= max) {
            cancel(player.getUniqueId());
            player.kickPlayer(plugin.color("&cToo many wrong codes.\n&7Rejoin to try again."));
        } else {
            player.sendMessage(plugin.prefix("&cWrong code. Attempts left: &e" + (max - session.attempts)));
        }
    }

    private void solve(Player player, Session session) {
        // Ending the session first stops the timeout and releases the freeze before the IP is
        // whitelisted.
        cancel(player.getUniqueId());
        plugin.onCaptchaSolved(session.ip);
        // Slot 4 is the hotbar slot where MapUtil placed the map.
        player.getInventory().setItem(4, null); // remove the map
        player.sendMessage(plugin.prefix("&a&lVerified! &r&7You're all set — enjoy the server."));
    }

    public void cancel(UUID uuid) {
        Session session = sessions.remove(uuid);
        if (session != null && session.timeout != null) session.timeout.cancel();
    }

    private String randomCode(int length) {
        StringBuilder sb = new StringBuilder();
        // Each character is drawn independently from the 23 in CHARS, so a 5-character code has
        // 23^5 = 6,436,343 possibilities.
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
