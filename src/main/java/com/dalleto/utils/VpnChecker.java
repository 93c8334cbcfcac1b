package com.dalleto.utils;

import com.dalleto.AquaAntiBot;

/**
 * Asks an IP-reputation service whether an address is a VPN or proxy.
 */
public class VpnChecker {

    private final AquaAntiBot plugin;

    public VpnChecker(AquaAntiBot plugin) {
        this.plugin = plugin;
    }

    public boolean isEnabled() {
        return plugin.getConfig().getBoolean("anti-vpn.enabled", true);
    }

    /** A failed lookup flags nothing, so an outage of the service locks nobody out. */
    public boolean isVpn(String ip) {
        String url = plugin.getConfig().getString("anti-vpn.api-url", "http://ip-api.com/json/%s?fields=proxy");
        String body = plugin.getWebClient().get(String.format(url, ip));
        return body != null && body.replace(" ", "").contains("\"proxy\":true");
    }
}
