// Stand-in for FCM's server (Google's, out of reach here): its HTTP interface for server keys, on
// loopback. It checks the key and the registration id, records each message and answers as FCM does.
package com.google.firebase.messaging.server;

import com.eatthepath.json.JsonParser;
import com.eatthepath.json.JsonSerializer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FcmServer implements AutoCloseable {

    private static final String PATH = "/fcm/send";

    private final String serverKey;
    private final Set<String> registrationIds = ConcurrentHashMap.newKeySet();
    private final List<Map<String, Object>> messages = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    /** Starts on a free loopback port; only requests with this server key are let in. */
    public FcmServer(String serverKey) throws IOException {
        this.serverKey = serverKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + PATH;
    }

    /** A device's app has registered and got this id. */
    public void register(String registrationId) {
        registrationIds.add(registrationId);
    }

    /** Messages delivered so far, as sent (dry runs are not delivered). */
    public List<Map<String, Object>> getMessages() {
        return Collections.unmodifiableList(messages);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!("key=" + serverKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer(exchange, 401, "text/html", "<HTML><HEAD><TITLE>The request was missing an Authentication Key.</TITLE></HEAD><BODY>Error 401</BODY></HTML>");
                return;
            }
            Map<String, Object> message;
            try {
                message = new JsonParser().parseJsonObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (ParseException e) {
                answer(exchange, 400, "text/plain", "JSON_PARSING_ERROR: " + e.getMessage());
                return;
            }
            Map<String, Object> result = new LinkedHashMap<>();
            // Only a registered id in "to" is accepted: a topic, a registration_ids list or a
            // missing field all get NotRegistered, whereas real FCM delivers to topics and lists.
            if (!registrationIds.contains(message.get("to"))) {
                result.put("error", "NotRegistered");
            } else if (Boolean.TRUE.equals(message.get("dry_run"))) {
                result.put("message_id", "fake_message_id");
            } else {
                messages.add(message);
                result.put("message_id", "0:" + System.currentTimeMillis() + "%" + Long.toHexString(random.nextLong()));
            }
            boolean success = result.containsKey("message_id");
            Map<String, Object> response = new LinkedHashMap<>();
            response.put("multicast_id", random.nextLong() & Long.MAX_VALUE);
            response.put("success", success ? 1 : 0);
            response.put("failure", success ? 0 : 1);
            // This is always 0 here; real FCM can report a newer registration id for the device.
            response.put("canonical_ids", 0);
            response.put("results", List.of(result));
            answer(exchange, 200, "application/json; charset=UTF-8", JsonSerializer.writeJsonTextAsString(response));
        } finally {
            exchange.close();
        }
    }

    private static void answer(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
