/*
 * Stand-in for the model provider's servers (not reachable here): the common HTTP handling of
 * ChatServer and EmbeddingServer, on this machine's loopback address.
 */
package com.solrotra.nmr.stubs.servers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Serves one POST path on the loopback address and answers a wrong method or a missing key with a
 * JSON error of the form {"error": {"code", "message"}}. Any non-blank Bearer key passes, whereas
 * the provider's real servers reject a key they do not recognise.
 */
abstract class StubServer {

    static final ObjectMapper MAPPER = new ObjectMapper();

    /** Handles one POST whose Bearer key was checked; body is the parsed JSON request. */
    abstract void handle(HttpExchange exchange, JsonNode body) throws Exception;

    void start(int port, String path) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(path, exchange -> {
            try (exchange) {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                if (!"POST".equals(exchange.getRequestMethod())) {
                    sendError(exchange, 405, "method_not_allowed", "POST only");
                } else if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
                    sendError(exchange, 401, "invalid_api_key", "Missing or empty Bearer API key");
                } else {
                    handle(exchange, MAPPER.readTree(exchange.getRequestBody()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.start();
        System.out.println(getClass().getSimpleName() + " listening on http://127.0.0.1:" + port + path);
    }

    static void sendJson(HttpExchange exchange, int status, Object json) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(json);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void sendError(HttpExchange exchange, int status, String code, String message) throws IOException {
        sendJson(exchange, status, MAPPER.createObjectNode().set("error",
                MAPPER.createObjectNode().put("code", code).put("message", message)));
    }

    static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
