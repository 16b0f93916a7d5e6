/*
 * Carries one question-and-answer exchange with its reasoning text and the provider and model that
 * produced it; DialogueFileUtils writes each entry as one JSON line and reads it back into this
 * type.
 */
package com.solrotra.nmr.aichat.model;

/**
 * 一次问答：问题、思考过程、回答、提供商、模型
 */
public class DialogueEntry {
    private String question;
    private String thinking;
    private String answer;
    private String provider;
    private String model;

    /**
     * Lets Jackson's default bean handling create an empty entry when
     * DialogueFileUtils.getDialogueEntries parses a line and then fill it through the setters;
     * fields missing from that line stay null.
     */
    public DialogueEntry() {
    }

    public DialogueEntry(String question, String thinking, String answer, String provider, String model) {
        this.question = question;
        this.thinking = thinking;
        this.answer = answer;
        this.provider = provider;
        this.model = model;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getThinking() {
        return thinking;
    }

    public void setThinking(String thinking) {
        this.thinking = thinking;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }
}
