/*
 * Stand-in for the model provider's OpenAI-compatible chat server (not reachable here).
 * POST /v2/chat/completions with stream=true answers server-sent events: reasoning_content chunks,
 * then content chunks, then [DONE]. The text is computed from the request: it restates the last user
 * message and reports the model, temperature, max_tokens and number of messages it received.
 * Usage: ChatServer PORT
 */
package com.solrotra.nmr.stubs.servers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ChatServer extends StubServer {

    public static void main(String[] args) throws Exception {
        new ChatServer().start(Integer.parseInt(args[0]), "/v2/chat/completions");
    }

    @Override
    void handle(HttpExchange exchange, JsonNode body) throws Exception {
        JsonNode messages = body.path("messages");
        // Rejects requests without stream=true with status 400, unlike OpenAI-compatible servers,
        // which also accept non-streaming requests and answer them with one JSON body.
        if (!body.path("stream").asBoolean(false) || messages.size() == 0) {
            sendError(exchange, 400, "invalid_request", "stream must be true and messages must not be empty");
            return;
        }
        String question = messages.get(messages.size() - 1).path("content").asText();
        String shown = question.length() > 1000 ? question.substring(0, 1000) + "..." : question;
        String model = body.path("model").asText();
        String reasoning = "The user asks: \"" + shown.replace('\n', ' ') + "\". I received " + messages.size()
                + " messages, " + (messages.size() - 1) + " of them context, for model " + model + ".";
        String answer = "You asked:\n\n> " + shown.replace("\n", "\n> ") + "\n\n"
                + "| request | value |\n|---|---|\n"
                + "| model | " + model + " |\n"
                + "| temperature | " + body.path("temperature").asText() + " |\n"
                + "| max_tokens | " + body.path("max_tokens").asText() + " |\n"
                + "| messages received | " + messages.size() + " |\n"
                + "| context messages | " + (messages.size() - 1) + " |\n";

        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (String piece : pieces(reasoning)) {
                send(out, "reasoning_content", piece);
            }
            for (String piece : pieces(answer)) {
                send(out, "content", piece);
            }
            out.write(utf8("data: [DONE]\n\n"));
        }
    }

    private static List<String> pieces(String text) {
        List<String> pieces = new ArrayList<>();
        for (int i = 0; i < text.length(); i += 12) {
            pieces.add(text.substring(i, Math.min(i + 12, text.length())));
        }
        return pieces;
    }

    private static void send(OutputStream out, String field, String piece) throws Exception {
        ObjectNode chunk = MAPPER.createObjectNode();
        // Each chunk carries only choices[0].delta, while OpenAI's stream chunks also carry id,
        // object, created, model and finish_reason.
        chunk.putArray("choices").addObject().putObject("delta").put(field, piece);
        out.write(utf8("data: " + MAPPER.writeValueAsString(chunk) + "\n\n"));
        out.flush();
        Thread.sleep(20);
    }
}
