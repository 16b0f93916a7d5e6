/*
 * Stores one text chunk of a knowledge-base document together with its embedding vector and a
 * similarity score, and orders chunks by that score.
 */
package com.solrotra.nmr.aichat.model;

/**
 * 知识库文档的文本块及其向量，按相似度得分排序
 */
public class VectorChunk implements Comparable<VectorChunk> {
    private String id;
    private String kbId;
    private String documentName;
    private String content;
    private float[] vector;
    /**
     * Stays 0 until setScore runs, so chunks without a score all sort together at 0.
     */
    private float score;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKbId() {
        return kbId;
    }

    public void setKbId(String kbId) {
        this.kbId = kbId;
    }

    public String getDocumentName() {
        return documentName;
    }

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public float[] getVector() {
        return vector;
    }

    public void setVector(float[] vector) {
        this.vector = vector;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    /**
     * Orders by ascending score through Float.compare, so a plain sort puts the lowest score first
     * and best-first ranking needs the reverse order; NaN sorts above every number. Two different
     * chunks with equal scores compare as 0, because equals is not overridden.
     */
    @Override
    public int compareTo(VectorChunk other) {
        return Float.compare(score, other.score);
    }
}
