/*
 * Pairs a session name with a file timestamp in epoch milliseconds, for listing saved dialogues.
 */
package com.solrotra.nmr.aichat.model;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 会话：名称与最后修改时间
 */
public class DialogueSession {
    private final String name;
    private final long lastModified;

    public DialogueSession(String name, long lastModified) {
        this.name = name;
        this.lastModified = lastModified;
    }

    public String getName() {
        return name;
    }

    public long getLastModified() {
        return lastModified;
    }

    /**
     * Formats in the JVM's default time zone and builds a new formatter on each call, so no
     * SimpleDateFormat instance is shared between threads.
     */
    public String getFormattedTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(lastModified));
    }
}
