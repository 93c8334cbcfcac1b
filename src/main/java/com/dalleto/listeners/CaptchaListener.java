package com.dalleto.listeners;

import com.dalleto.AquaAntiBot;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Starts the verification flagged at pre-login, holds frozen players still, hands their chat
 * to the code captcha, and ends their sessions when they leave.
 */
public class CaptchaListener implements Listener {

    private final AquaAntiBot plugin;

    public CaptchaListener(AquaAntiBot plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        String ip = plugin.getPlayerIp(player);
        if (ip == null) return;
        if (plugin.consumeNeedsCaptcha(ip)) {
            plugin.getCaptchaManager().start(player, ip);
        } else if (plugin.consumeNeedsWebVerify(ip)) {
            plugin.getVerifyManager().start(player, ip, plugin.getPendingTokens().get(ip));
        }
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        if (plugin.isFrozen(uuid)) event.setTo(plugin.getFreezeLock(uuid));
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        if (!plugin.isFrozen(player.getUniqueId())) return;
        // Nobody sees what a frozen player types.
        event.setCancelled(true);
        if (plugin.getCaptchaManager().isActive(player.getUniqueId())) {
            String input = event.getMessage();
            // Chat comes off the main thread; handleInput may kick, which needs the main thread.
            plugin.getServer().getScheduler().runTask(plugin,
                    () -> plugin.getCaptchaManager().handleInput(player, input));
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        plugin.getVerifyManager().cancel(uuid);
        plugin.getCaptchaManager().cancel(uuid);
    }
}
