// Stand-in for the AquaCore plugin's API: the IP whitelist, kept in memory.
package com.aquacore.api;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AquaCoreAPI {

    private static AquaCoreAPI instance;
    private final Set<String> whitelist = ConcurrentHashMap.newKeySet();

    /** Called by the stand-in server: AquaCore loaded, or not. */
    public static void load(boolean loaded) { instance = loaded ? new AquaCoreAPI() : null; }

    /** Null while AquaCore is not loaded. */
    public static AquaCoreAPI getInstance() { return instance; }

    public void whitelistIp(String ip) { whitelist.add(ip); }

    public Set<String> getWhitelistedIps() { return whitelist; }
}
