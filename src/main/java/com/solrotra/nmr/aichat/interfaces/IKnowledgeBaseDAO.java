/*
 * Declares the storage contract for knowledge bases and their vector chunks, which are grouped by
 * knowledge base id and file name and can be searched by similarity or deleted per file or per
 * base.
 */
package com.solrotra.nmr.aichat.interfaces;

import com.solrotra.nmr.aichat.model.KnowledgeBase;
import com.solrotra.nmr.aichat.model.VectorChunk;

import java.util.List;

/**
 * @Description: 知识库的数据库操作接口
 */
public interface IKnowledgeBaseDAO {
    boolean insertKB(KnowledgeBase knowledgeBase);
    boolean deleteKB(String kbId);
    KnowledgeBase findKBByKBName(String kbName); // 通过名字获取知识库
    boolean updateKB(KnowledgeBase knowledgeBase); // 更新知识库基本信息
    List<KnowledgeBase> getKBList();

    // 向量内容操作
    boolean addVectorChunk(VectorChunk vectorChunk);
    /**
     * Takes a query embedding and a knowledge base id and returns at most topK chunks from that
     * base; how they are ranked is left to the implementation.
     */
    List<VectorChunk> findSimilarChunkByKBId(float[] queryVector, String kbId, int topK);
    List<String> getkbFileNamesByKBId(String kbId);
    // 删除某知识库下的某个文件名对应的向量数据
    boolean deleteVectorChunkByFileNameAndKBId(String kbId, String fileName);
    // 删除知识库下的所有向量数据
    boolean deleteVectorChunkByKBId(String kbId);
}
