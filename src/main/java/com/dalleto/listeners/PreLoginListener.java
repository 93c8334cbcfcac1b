package com.dalleto.listeners;

import com.dalleto.AquaAntiBot;
import com.dalleto.utils.WebClient;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

/**
 * The gate before a join: whitelisted IPs pass, VPNs are refused, every other IP gets a
 * website token and is flagged for verification at join.
 */
public class PreLoginListener implements Listener {

    private final AquaAntiBot plugin;

    public PreLoginListener(AquaAntiBot plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // Stripped as getPlayerIp does, since the flags and tokens are keyed by that string.
        String ip = event.getAddress().getHostAddress();
        int pct = ip.indexOf('%');
        if (pct > 0) ip = ip.substring(0, pct);

        if (plugin.getAquaCoreHook().getWhitelistedIps().contains(ip)) return;

        if (plugin.getVpnChecker().isEnabled() && plugin.getVpnChecker().isVpn(ip)) {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                    plugin.color("&cVPNs and proxies are not allowed on this server."));
            return;
        }

        WebClient web = plugin.getWebClient();
        String token = plugin.getPendingTokens().get(ip);
        String status = token == null ? null : web.pollStatus(token);
        // Passed the Discord gate but left before the code: straight to the code.
        if ("verified".equals(status)) {
            plugin.flagNeedsCaptcha(ip);
            return;
        }
        if (!"pending".equals(status)) {
            token = web.requestToken(ip, event.getName());
            // A failed request is not refused here: at join VerifyManager gets no token and
            // kicks with its error.
            if (token == null) {
                plugin.getPendingTokens().remove(ip);
            } else {
                plugin.getPendingTokens().put(ip, token);
            }
        }
        plugin.flagNeedsWebVerify(ip);
    }
}
