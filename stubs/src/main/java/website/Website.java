// Stand-in for the verification website and for a VPN lookup service: one small HTTP server on localhost.
// Its "Log in with Discord" button is a plain stand-in for Discord's sign-in.
package website;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.*;

public class Website {

    private static final long EXPIRY_MILLIS = 10 * 60_000;

    private final Map<String, Long> issued = new ConcurrentHashMap<>();
    private final Set<String> verified = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    /** Port 0 takes a free one; the VPN lookup flags the given IPs. */
    public Website(int port, List<String> vpnIps) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/token", x -> {
            String token = UUID.randomUUID().toString().replace("-", "");
            issued.put(token, System.currentTimeMillis());
            reply(x, token);
        });
        server.createContext("/api/status/", x -> reply(x, status(last(x))));
        server.createContext("/v/", x -> {
            String token = last(x);
            if (x.getRequestMethod().equals("POST") && status(token).equals("pending")) verified.add(token);
            reply(x, "<p>" + status(token) + "</p><form method=post><button>Log in with Discord</button></form>");
        });
        server.createContext("/vpn/", x -> reply(x, "{\"proxy\":" + vpnIps.contains(last(x)) + "}"));
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private String status(String token) {
        Long at = issued.get(token);
        if (at == null) return "none";
        if (System.currentTimeMillis() - at > EXPIRY_MILLIS) return "expired";
        return verified.contains(token) ? "verified" : "pending";
    }

    private static String last(HttpExchange x) {
        String path = x.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static void reply(HttpExchange x, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Args: port, then the IPs the VPN lookup flags. */
    public static void main(String[] args) throws IOException {
        new Website(Integer.parseInt(args[0]), Arrays.asList(args).subList(1, args.length));
        System.out.println("Website stand-in on http://localhost:" + args[0]);
    }
}
