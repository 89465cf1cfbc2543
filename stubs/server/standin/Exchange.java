/*
 * Part of the courier stand-in: one request (its query, form or raw body, cookies) and its answer.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

public final class Exchange {

    private final HttpExchange exchange;
    public final String body;
    private final Map<String, String> params = new HashMap<>();

    Exchange(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(bytes);
        }
        body = bytes.toString(StandardCharsets.UTF_8);
        decode(exchange.getRequestURI().getRawQuery());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            decode(body);
        }
    }

    private void decode(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
            params.put(name, equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
    }

    public String method() {
        return exchange.getRequestMethod();
    }

    public String path() {
        return exchange.getRequestURI().getPath();
    }

    /**
     * A query or form field, null when the request has none of that name.
     */
    public String param(String name) {
        return params.get(name);
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    public String cookie(String name) {
        String cookies = header("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";\\s*")) {
                if (cookie.startsWith(name + "=")) {
                    return cookie.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    public void setCookie(String name, String value) {
        exchange.getResponseHeaders().add("Set-Cookie", name + "=" + value + "; Path=/");
    }

    public void send(int status, String contentType, String text) throws IOException {
        send(status, contentType + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public void send(int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Sets a new session cookie and returns its value.
     */
    public String newSession(String cookie) {
        String session = UUID.randomUUID().toString();
        setCookie(cookie, session);
        return session;
    }

    /**
     * A plain one-colour PNG: a captcha (or other) image.
     */
    public void sendPng() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB), "png", png);
        send(200, "image/png", png.toByteArray());
    }

    public void html(String html) throws IOException {
        send(200, "text/html", html);
    }

    public void json(String json) throws IOException {
        send(200, "application/json", json);
    }
}
