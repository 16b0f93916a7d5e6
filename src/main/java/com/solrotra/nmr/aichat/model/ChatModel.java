/*
 * Holds one model group's settings as immutable strings, set once by the constructor and read back
 * through getters.
 */
package com.solrotra.nmr.aichat.model;

/**
 * 模型配置组：组名、提供商、模型（逗号分隔）、apikey、url；selected 由设置页的勾选状态表示，不在此保存
 */
public class ChatModel {
    /**
     * No field is checked for null or blank here, so any validation must happen before
     * construction.
     */
    private final String name;
    private final String provider;
    private final String model;
    private final String apiKey;
    private final String url;

    public ChatModel(String name, String provider, String model, String apiKey, String url, boolean selected) {
        this.name = name;
        this.provider = provider;
        this.model = model;
        this.apiKey = apiKey;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getProvider() {
        return provider;
    }

    public String getModel() {
        return model;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getUrl() {
        return url;
    }
}
