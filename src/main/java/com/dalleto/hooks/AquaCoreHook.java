package com.dalleto.hooks;

import com.aquacore.api.AquaCoreAPI;

import java.util.Set;

/**
 * Binds to the AquaCore API, which keeps the whitelist of IPs that passed verification.
 */
public class AquaCoreHook {

    private AquaCoreAPI api;

    public AquaCoreHook() {
        // AquaCore is a soft dependency: without its classes or its instance the hook stays
        // unbound and isAvailable() is false.
        try {
            api = AquaCoreAPI.getInstance();
        } catch (NoClassDefFoundError e) {
            api = null;
        }
    }

    public boolean isAvailable() {
        return api != null;
    }

    public void whitelistIp(String ip) {
        api.whitelistIp(ip);
    }

    public Set<String> getWhitelistedIps() {
        return api.getWhitelistedIps();
    }
}
