package com.dalleto.utils;

import com.dalleto.AquaAntiBot;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Talks to the verification website: a token for each new IP, and the token's status.
 */
public class WebClient {

    private static final Duration TIMEOUT = Duration.ofSeconds(5);

    private final AquaAntiBot plugin;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

    public WebClient(AquaAntiBot plugin) {
        this.plugin = plugin;
    }

    /** A new server token for this IP and name; null on any failure. */
    public String requestToken(String ip, String name) {
        String form = "ip=" + URLEncoder.encode(ip, StandardCharsets.UTF_8)
                + "&name=" + URLEncoder.encode(name, StandardCharsets.UTF_8);
        return send(baseUrl() + "/api/token", form);
    }

    /** pending, verified, expired or none; null on failure, so the caller keeps polling. */
    public String pollStatus(String token) {
        return get(baseUrl() + "/api/status/" + token);
    }

    /** The body of a GET, or null on failure. */
    public String get(String url) {
        return send(url, null);
    }

    /** A GET, or a form POST when form is given; the answer's body, or null on any failure. */
    private String send(String url, String form) {
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT);
            if (form != null) {
                request.header("Content-Type", "application/x-www-form-urlencoded")
                        .POST(HttpRequest.BodyPublishers.ofString(form));
            }
            HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
            return response.statusCode() == 200 ? response.body().trim() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private String baseUrl() {
        // Trailing slashes dropped, as in the verify link.
        return plugin.getConfig().getString("website.url", "https://verify-portal.example").replaceAll("/+$", "");
    }
}
