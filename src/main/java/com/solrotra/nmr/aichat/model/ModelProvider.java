/*
 * Holds one provider's name, endpoint URL and model names as a mutable bean, each null until its
 * setter runs.
 */
package com.solrotra.nmr.aichat.model;

import java.util.List;

/**
 * 模型提供商（名称、接口地址、模型列表），来自 nmrchatmodelconfig.xml
 */
public class ModelProvider {
    private String name;
    private String url;
    private List<String> models;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<String> getModels() {
        return models;
    }

    /**
     * The list is kept as passed, so later changes by the caller show through getModels.
     */
    public void setModels(List<String> models) {
        this.models = models;
    }
}
