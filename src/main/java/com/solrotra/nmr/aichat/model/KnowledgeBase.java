/*
 * Describes one knowledge base as a mutable bean: its name, the model name and URL tied to it, and
 * its creation time, with the id assigned separately.
 */
package com.solrotra.nmr.aichat.model;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 知识库
 */
public class KnowledgeBase {
    /**
     * Both constructors leave this null, and only setId fills it.
     */
    private String id;
    private String name;
    private String modelName;
    private String modelUrl;
    /**
     * The Date is stored and returned as the same object, so changing it outside this class also
     * changes this record.
     */
    private Date createdTime;

    public KnowledgeBase() {
    }

    public KnowledgeBase(String name, String modelName, String modelUrl, Date createdTime) {
        this.name = name;
        this.modelName = modelName;
        this.modelUrl = modelUrl;
        this.createdTime = createdTime;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getModelUrl() {
        return modelUrl;
    }

    public void setModelUrl(String modelUrl) {
        this.modelUrl = modelUrl;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    /**
     * Gives an empty string when no creation time is set; otherwise it gives year-month-day and
     * 24-hour time in the JVM's default time zone.
     */
    public String getFormattedTime() {
        return createdTime == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(createdTime);
    }
}
