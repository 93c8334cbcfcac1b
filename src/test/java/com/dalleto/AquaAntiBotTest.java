/*
 * Runs the plugin end to end. Before each test, a Website is started and a Server is made over a
 * temporary plugins folder with AquaCore loaded. The plugin is then loaded from plugin.yml, and
 * its config is rewritten so the website and the VPN lookup both point at that Website. Tests
 * join, chat, move and quit players through Server and move time on only by ticking its scheduler
 * by hand, so polls and timeouts happen at chosen tick counts. Results are read from player
 * messages, kick reasons, the held map, pending tokens and the AquaCoreAPI whitelist.
 */
package com.dalleto;

import static org.junit.jupiter.api.Assertions.*;

import com.aquacore.api.AquaCoreAPI;

import java.io.File;
import java.net.URI;
import java.net.http.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapPalette;
import org.bukkit.map.MapView;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import website.Website;

/** Every job through the plugin as the stand-in server loads it, against the website stand-in. */
class AquaAntiBotTest {

    static final String IP = "203.0.113.5";
    /**
     * Handed to the Website as its only listed address, so preLoginGate expects the VPN check to
     * refuse it.
     */
    static final String VPN_IP = "198.51.100.7";

    @TempDir
    File dir;
    Website web;
    String url;
    Server server;
    AquaAntiBot plugin;

    @BeforeEach
    void start() throws Exception {
        web = new Website(0, List.of(VPN_IP));
        url = "http://localhost:" + web.port();
        // True makes the Server load a fresh AquaCoreAPI instance, so each test starts with an
        // empty whitelist and an available hook.
        server = new Server(dir, true);
        plugin = (AquaAntiBot) server.load(getClass().getClassLoader(), getClass().getResource("/plugin.yml"));
        // Each pair swaps a default URL in the written config.yml for the local Website; if the
        // written text differs, String.replace changes nothing and the plugin keeps the default.
        config("https://verify-portal.example", url, "http://ip-api.com/json/%s?fields=proxy", url + "/vpn/%s");
    }

    @AfterEach
    void stop() {
        // Plugins are disabled before the Website stops, while it still answers.
        server.stop();
        web.stop();
    }

    /** Edits the written config.yml and applies it with /aquaantibot reload. */
    void config(String... replacements) throws Exception {
        Path file = dir.toPath().resolve("AquaAntiBot/config.yml");
        String yml = Files.readString(file);
        // Arguments are old/new pairs; an odd count throws on the missing partner.
        for (int i = 0; i < replacements.length; i += 2) yml = yml.replace(replacements[i], replacements[i + 1]);
        Files.writeString(file, yml);
        // The console has every permission, so the reload always runs.
        server.dispatch(server.console, "aquaantibot reload");
    }

    /** Joins, presses the button on the page of the link, and waits for the poll to move on. */
    Player verifiedOnWebsite(String name, String ip) throws Exception {
        Player player = server.join(name, ip);
        // Component messages are recorded as "content <click link>", so the first word is the link
        // itself.
        String link = player.messages.stream().filter(m -> m.contains("/v/")).findFirst().get().split(" ")[0];
        // Posting to the link marks the token verified on the Website.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(link))
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.discarding());
        server.getScheduler().tick(61);
        return player;
    }

    /** What the player holds: the map of the code captcha. */
    MapView map(Player player) {
        return ((MapMeta) player.getInventory().getItemInMainHand().getItemMeta()).getMapView();
    }

    void type(Player player, String text) throws Exception {
        // The listener only schedules handleInput with runTask, so one tick is needed before its
        // effects can be checked.
        server.chat(player, text);
        server.getScheduler().tick(1);
    }

    @Test
    void enableNeedsAquaCore() throws Exception {
        assertTrue(plugin.isEnabled());
        // AquaCoreAPI's instance is static, so this also drops it for server; plugin's hook
        // already holds its own reference, and nothing later in this test uses server.
        Server bare = new Server(new File(dir, "bare"), false);
        AquaAntiBot disabled = (AquaAntiBot) bare.load(getClass().getClassLoader(), getClass().getResource("/plugin.yml"));
        assertFalse(disabled.isEnabled());
        assertTrue(bare.join("Zed", IP).messages.isEmpty());
    }

    @Test
    void preLoginGate() throws Exception {
        // Refused at pre-login, so join returns null.
        assertNull(server.join("Bob", VPN_IP));
        Player ann = server.join("Ann", IP);
        String link = url + "/v/" + plugin.getPendingTokens().get(IP);
        assertTrue(ann.messages.contains(link + " <" + link + ">"));
        // String.replace flips every "enabled: true" in the file, not only the anti-vpn one.
        config("enabled: true", "enabled: false");
        assertNotNull(server.join("Bob", VPN_IP));
    }

    @Test
    void webGateLeadsToTheCodeAlsoAfterLeaving() throws Exception {
        Player ann = verifiedOnWebsite("Ann", IP);
        assertNotNull(ann.getInventory().getItem(4));
        server.quit(ann);
        // Pre-login finds the saved token with status "verified", flags the IP for the captcha and
        // skips the website step, so the first message is the captcha's.
        Player again = server.join("Ann", IP);
        assertEquals("[AquaAntiBot] One last step!", again.messages.get(0));
        assertNotNull(map(again));
    }

    @Test
    void codeCaptchaWhitelistsTheIpWithoutZoneId() throws Exception {
        // InetAddress keeps the zone as "fe80:0:0:0:0:0:0:1%1"; pre-login and getPlayerIp cut at
        // '%', which is what the whitelist check below expects.
        Player ann = verifiedOnWebsite("Ann", "fe80::1%1");
        MapView view = map(ann);
        view.render(ann);
        MapCanvas canvas = view.render(ann);
        // The single text is the code, typed back below.
        assertEquals(1, canvas.texts.size());
        assertEquals(MapPalette.matchColor(0, 180, 220), canvas.getPixel(10, 46));
        assertEquals(MapPalette.matchColor(226, 230, 238), canvas.getPixel(11, 47));

        type(ann, "ZZZZZ");
        // Two left after one miss, so three tries in all, as wrongCodesKickAtTheLimit also shows.
        assertTrue(ann.messages.contains("[AquaAntiBot] Wrong code. Attempts left: 2"));
        // A leading space and lower case still pass.
        type(ann, " " + canvas.texts.get(0).toLowerCase());
        assertTrue(ann.messages.get(ann.messages.size() - 1).startsWith("[AquaAntiBot] Verified!"));
        assertNull(ann.getInventory().getItem(4));
        assertEquals(Set.of("fe80:0:0:0:0:0:0:1"), AquaCoreAPI.getInstance().getWhitelistedIps());
        server.quit(ann);
        // The whitelisted IP returns early at pre-login, so no flag is set and nothing is sent.
        assertTrue(server.join("Ann", "fe80::1%1").messages.isEmpty());
    }

    @Test
    void wrongCodesKickAtTheLimit() throws Exception {
        Player ann = verifiedOnWebsite("Ann", IP);
        type(ann, "ZZZZZ");
        type(ann, "ZZZZZ");
        assertTrue(ann.isOnline());
        type(ann, "ZZZZZ");
        // kickPlayer records the reason with colour codes stripped and ends with a quit.
        assertEquals("Too many wrong codes.\nRejoin to try again.", ann.kickReason);
    }

    @Test
    void timeoutsKick() throws Exception {
        Player ann = server.join("Ann", IP);
        Player cat = verifiedOnWebsite("Cat", "203.0.113.6");
        // Cat's captcha started within its 61 ticks and is gone by tick 1261; Ann, waiting on the
        // website since tick 0, is still online.
        server.getScheduler().tick(1200);
        assertEquals("Verification timed out.\nRejoin to try again.", cat.kickReason);
        assertTrue(ann.isOnline());
        // 1261 + 1139 = 2400 ticks after Ann joined, the web step times out.
        server.getScheduler().tick(1139);
        assertEquals("Verification timed out.\nRejoin to try again.", ann.kickReason);
    }

    @Test
    void unknownTokenKicksAndIsDropped() throws Exception {
        Player ann = server.join("Ann", IP);
        Website restarted = new Website(0, List.of());
        try {
            // Replacing url also rewrites the /vpn lookup, so both go to a Website that knows no
            // token and lists no VPN.
            config(url, "http://localhost:" + restarted.port());
            server.getScheduler().tick(61);
            assertEquals("Verification link expired.\nRejoin to get a fresh one.", ann.kickReason);
            // The unknown status drops the token, so the rejoin requests a fresh one.
            assertFalse(plugin.getPendingTokens().containsKey(IP));
            server.join("Ann", IP);
            assertTrue(plugin.getPendingTokens().containsKey(IP));
        } finally {
            restarted.stop();
        }
    }

    @Test
    void websiteDownKicksWithErrorAndFlagsNoVpn() throws Exception {
        // Nothing answers there: the VPN lookup fails and flags nothing, so the VPN_IP gets past
        // pre-login, and the token request returns null, so the join ends in the error kick.
        config(url, "http://localhost:1");
        Player bob = server.join("Bob", VPN_IP);
        assertEquals("Verification error. Rejoin to try again.", bob.kickReason);
    }

    @Test
    void frozenPlayersStayAndChatToNobody() throws Exception {
        Player ann = server.join("Ann", IP);
        AquaCoreAPI.getInstance().whitelistIp("203.0.113.7");
        // Whitelisted first, so Bob passes pre-login without any flag and is never frozen.
        Player bob = server.join("Bob", "203.0.113.7");
        server.move(ann, 5, 64, 5);
        server.move(bob, 5, 64, 5);
        // Ann's move is reset to her freeze lock.
        assertEquals(0, ann.getLocation().x());
        assertEquals(5, bob.getLocation().x());
        server.chat(ann, "hi");
        server.chat(bob, "yo");
        // Bob never sees Ann's cancelled "hi", and gets no verification messages.
        assertEquals(List.of("<Bob> yo"), bob.messages);
        assertTrue(ann.messages.contains("<Bob> yo"));

        server.quit(ann);
        // Quitting cancels both sessions, which releases the freeze.
        assertFalse(plugin.isFrozen(ann.getUniqueId()));
    }

    @Test
    void command() throws Exception {
        Player ann = server.join("Ann", IP);
        server.chat(ann, "/aquaantibot");
        // Players here never have permissions.
        assertEquals("No permission.", ann.messages.get(ann.messages.size() - 1));
        // Cleared of the reload output left by setup.
        server.console.messages.clear();
        for (String line : List.of("aquaantibot", "aquaantibot status", "aquaantibot what")) {
            server.dispatch(server.console, line);
        }
        // One pending token is Ann's, and the Website line shows the reloaded URL.
        assertEquals(List.of("AquaAntiBot v1.0.0", "/aquaantibot reload | /aquaantibot status", "=== AquaAntiBot ===",
                "AquaCore: true", "VPN check: true", "Website: " + url, "Pending tokens: 1", "Whitelisted IPs: 0",
                "Unknown. Usage: /aquaantibot reload|status"), server.console.messages);
    }
}
