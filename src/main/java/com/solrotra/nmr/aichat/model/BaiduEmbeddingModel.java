/*
 * Turns text into float vectors by posting a JSON request to an HTTP embeddings endpoint,
 * authenticated with a bearer key from the config manager singleton. The list method builds the
 * request, executes it synchronously and hands the body to the parser. The parser copies each
 * "data" item's "embedding" array into a float array, in response order. The single-string method
 * wraps its input in a one-element list and returns the first vector.
 */
package com.solrotra.nmr.aichat.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.solrotra.nmr.aichat.interfaces.IEmbeddingModel;
import com.solrotra.nmr.aichat.manager.AIChatConfigManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class BaiduEmbeddingModel implements IEmbeddingModel{
    /**
     * The system property is read once per instance at construction, so changing it later affects
     * only new instances.
     */
    private String API_URL = System.getProperty("aichat.embedding.url", "https://qianfan.baidubce.com/v2/embeddings");
    private String MODEL_NAME = "bge-large-en"; // 模型名称
    private final OkHttpClient client = new OkHttpClient();
    private final ObjectMapper objectMapper = new ObjectMapper();


    public BaiduEmbeddingModel() {
    }
    
    /**
     * 获取向量表示
     * @param inputs
     * @return
     * @throws IOException
     */
    @Override
    public List<float[]> getVetorFloat(List<String> inputs) throws IOException {
        // Sends a body of the form {"model": name, "input": [text, ...]}, with the input list
        // serialized as a JSON array.
        JsonNode requestBody = objectMapper.createObjectNode()
                .put("model", this.MODEL_NAME)
                .set("input", objectMapper.valueToTree(inputs));
        Request request = new Request.Builder()
                .url(this.API_URL)
                .header("Authorization", "Bearer " + AIChatConfigManager.getInstance().getApiKey())
                .post(RequestBody.create(
                        MediaType.get("application/json"),
                        requestBody.toString()
                )).build();

        // The try-with-resources block closes the response even when parsing throws.
        try (Response response = client.newCall(request).execute()) {
            // A non-2xx status raises an unchecked exception, while an error object in a
            // successful body raises IOException below.
            if (!response.isSuccessful()) throw new RuntimeException("API ERROR: " + response.code());
            return parseJsonResponse(response.body().string());
        }
    }

    private List<float[]> parseJsonResponse(String json) throws IOException {
        JsonNode root = objectMapper.readTree(json);
        if (root.has("error")) {
            JsonNode error = root.get("error");
            throw new IOException(String.format("API Error: [%s] %s",
                    error.get("code").asText(),
                    error.get("message").asText()));
        }
        List<float[]> embeddings = new ArrayList<>();
        for (JsonNode item : root.get("data")) {
            ArrayNode embeddingArray = (ArrayNode) item.get("embedding");
            float[] embedding = new float[embeddingArray.size()];
            for (int i = 0; i < embeddingArray.size(); i++) {
                // Each JSON number is read as a double and narrowed to float, so an embedding of
                // three numbers becomes a float[3].
                embedding[i] = (float) embeddingArray.get(i).asDouble();
            }
            embeddings.add(embedding);
        }

        return embeddings;
    }
    
    /**
     * 获取向量表示
     * @param input
     * @return
     * @throws IOException
     */
    @Override
    public float[] getVetorFloat(String input) throws IOException {
    	List<String> temp = new ArrayList<>();
    	temp.add(input);
    	List<float[]> embedding = this.getVetorFloat(temp);
        // If the response holds no items, get(0) throws IndexOutOfBoundsException.
        return embedding.get(0);
    }
}
