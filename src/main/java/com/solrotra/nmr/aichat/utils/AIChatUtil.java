/*
 * Sends chat messages to an OpenAI-compatible endpoint and turns the streamed reply into
 * StreamCallback calls. streamChat builds the request body from the AIChatConfigManager settings
 * and the messages, enqueues the call and returns at once. readEvents then runs on an OkHttp
 * thread and ends with onComplete or onError. The latest call is kept so that stop can cancel it
 * from another thread, and a cancelled call reports neither completion nor error.
 */
package com.solrotra.nmr.aichat.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solrotra.nmr.aichat.config.JacksonConfig;
import com.solrotra.nmr.aichat.interfaces.StreamCallback;
import com.solrotra.nmr.aichat.manager.AIChatConfigManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 流式对话：以 OpenAI 兼容接口向当前模型组的 url 发送消息，读取 SSE 并回调 StreamCallback
 */
public class AIChatUtil {

	/**
	 * 对话消息（role: system / user / assistant）
	 */
	public static class Message {
		private final String role;
		private final String content;

		public Message(String role, String content) {
			this.role = role;
			this.content = content;
		}

		public String getRole() {
			return role;
		}

		public String getContent() {
			return content;
		}
	}

	/**
	 * Per-request builders made by newBuilder share this client's connection pool, and the read
	 * timeout allows 300 seconds between reads of the stream.
	 */
	private static final OkHttpClient client = new OkHttpClient.Builder()
			.connectTimeout(30, TimeUnit.SECONDS)
			.readTimeout(300, TimeUnit.SECONDS)
			.build();

	/**
	 * Volatile so that stop sees the call set by the latest streamChat; each request replaces it,
	 * so only the most recent request can be cancelled.
	 */
	private volatile Call call;

	/**
	 * 发送消息（上下文加本次问题），回答以流的方式回调
	 */
	public void streamChat(List<Message> messages, StreamCallback callback) {
		AIChatConfigManager config = AIChatConfigManager.getInstance();
		ObjectMapper mapper = JacksonConfig.getObjectMapper();
		ObjectNode body = mapper.createObjectNode()
				.put("model", config.getCurrentModel())
				.put("stream", true)
				.put("temperature", config.getTemperature())
				.put("max_tokens", config.getMaxTokens());
		body.set("messages", mapper.valueToTree(messages));

		OkHttpClient.Builder builder = client.newBuilder();
		// A proxy port that is not a number throws NumberFormatException in the caller's thread,
		// before any request is sent.
		if (config.isProxy()) {
			builder.proxy(new Proxy(Proxy.Type.HTTP,
					new InetSocketAddress(config.getProxyHost(), Integer.parseInt(config.getProxyPort()))));
		}
		Request request = new Request.Builder()
				.url(config.getUrl())
				.header("Authorization", "Bearer " + config.getApiKey())
				.header("Accept", "text/event-stream")
				.post(RequestBody.create(MediaType.get("application/json"), body.toString()))
				.build();

		Call newCall = builder.build().newCall(request);
		call = newCall;
		newCall.enqueue(new Callback() {
			@Override
			public void onFailure(Call failedCall, IOException e) {
				// A cancellation by stop also arrives here as an IOException, and it is dropped
				// rather than reported.
				if (!failedCall.isCanceled()) {
					callback.onError(e);
				}
			}

			@Override
			public void onResponse(Call responseCall, Response response) {
				try (Response r = response) {
					if (!r.isSuccessful()) {
						callback.onError(new IOException("HTTP " + r.code() + ": " + r.body().string()));
						return;
					}
					readEvents(r, mapper, callback);
				} catch (Exception e) {
					if (!responseCall.isCanceled()) {
						callback.onError(e);
					}
				}
			}
		});
	}

	private static void readEvents(Response response, ObjectMapper mapper, StreamCallback callback) throws IOException {
		BufferedReader reader = new BufferedReader(response.body().charStream());
		String line;
		while ((line = reader.readLine()) != null) {
			// Skips blank lines and other SSE fields; trimming after the five-character prefix
			// accepts both "data: {...}" and "data:{...}".
			if (!line.startsWith("data:")) {
				continue;
			}
			String data = line.substring(5).trim();
			if (data.equals("[DONE]")) {
				break;
			}
			JsonNode node = mapper.readTree(data);
			if (node.has("error")) {
				callback.onError(new IOException(node.get("error").toString()));
				return;
			}
			// path never yields null, so an event without choices or delta produces no callback;
			// for example {"choices":[{"delta":{"content":"Hi"}}]} calls only
			// onChunkReceived("Hi").
			JsonNode delta = node.path("choices").path(0).path("delta");
			String reasoning = delta.path("reasoning_content").asText("");
			if (!reasoning.isEmpty()) {
				callback.onChunkReceivedThinking(reasoning);
			}
			String content = delta.path("content").asText("");
			if (!content.isEmpty()) {
				callback.onChunkReceived(content);
			}
		}
		// Reached on [DONE] or when the stream ends without it. An error event returns before this
		// line, and malformed JSON throws back to onResponse.
		callback.onComplete();
	}

	/**
	 * 停止当前请求
	 */
	public void stop() {
		Call current = call;
		if (current != null) {
			current.cancel();
		}
	}
}
