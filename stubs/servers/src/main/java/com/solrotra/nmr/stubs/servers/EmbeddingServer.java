/*
 * Stand-in for the model provider's embedding server (not reachable here).
 * POST /v2/embeddings with {"model", "input": [...]} answers {"data": [{"embedding": [...]}, ...]},
 * embeddings computed by the all-MiniLM-L6-v2 model that the langchain4j package carries.
 * Usage: EmbeddingServer PORT
 */
package com.solrotra.nmr.stubs.servers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.embedding.onnx.allminilml6v2.AllMiniLmL6V2EmbeddingModel;

public class EmbeddingServer extends StubServer {

    private final EmbeddingModel model = new AllMiniLmL6V2EmbeddingModel();

    public static void main(String[] args) throws Exception {
        new EmbeddingServer().start(Integer.parseInt(args[0]), "/v2/embeddings");
    }

    @Override
    void handle(HttpExchange exchange, JsonNode body) throws Exception {
        JsonNode input = body.path("input");
        if (!input.isArray() || input.size() == 0) {
            sendError(exchange, 400, "invalid_input", "input must be a non-empty list of texts");
            return;
        }
        ObjectNode response = MAPPER.createObjectNode();
        ArrayNode data = response.putArray("data");
        for (int i = 0; i < input.size(); i++) {
            ArrayNode embedding = data.addObject().put("index", i).putArray("embedding");
            for (float value : model.embed(input.get(i).asText()).content().vector()) {
                embedding.add(value);
            }
        }
        sendJson(exchange, 200, response);
    }
}
