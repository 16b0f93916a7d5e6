/*
 * Turns an uploaded document into stored, searchable text chunks, and passes knowledge-base CRUD
 * and similarity search through to a DAO. processDocuUpload parses the file, splits the text,
 * sends the chunks to the embedding model in batches of 15 and stores each text with its vector.
 * It reports progress to the monitor as it goes, and if any step fails it deletes the partial
 * chunks of a new document. The other methods forward to the DAO or the embedding model, and one
 * lazily created instance owns both, so every caller shares them.
 */
package com.solrotra.nmr.aichat.manager;

import com.solrotra.nmr.aichat.interfaces.IEmbeddingModel;
import com.solrotra.nmr.aichat.interfaces.IKnowledgeBaseDAO;
import com.solrotra.nmr.aichat.model.BaiduEmbeddingModel;
import com.solrotra.nmr.aichat.model.KBDAOImp;
import com.solrotra.nmr.aichat.model.KnowledgeBase;
import com.solrotra.nmr.aichat.model.VectorChunk;
import com.solrotra.nmr.aichat.utils.FileParaseUtil;
import com.solrotra.nmr.aichat.utils.StringSplitUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * 知识库管理者类
 */
public class KnowledgeBaseManager {
	
	private static volatile KnowledgeBaseManager instance = null;
	
	/**
	 * Both collaborators are created once with the singleton and shared by every caller of
	 * getInstance.
	 */
	private IKnowledgeBaseDAO kbDAO = new KBDAOImp();
	
	// 使用百度向量模型
	private IEmbeddingModel embeddingModel = new BaiduEmbeddingModel();
	
	private KnowledgeBaseManager() {
	}
	
	/**
	 * Double-checked locking: the volatile field lets the second null check under the lock see a
	 * fully built instance, so at most one manager is created.
	 */
	public static KnowledgeBaseManager getInstance() {
		if(instance == null) {
			synchronized (KnowledgeBaseManager.class) {
				if(instance == null) {
					instance = new KnowledgeBaseManager();
				}
			}
		}
		return instance;
	}
	
	/**
     * 处理上传的文档，将其分割为文本块，并生成向量存储到数据库 return void
     * 
     * @param file
     * @param kb
     * @param monitor
     * @throws IllegalStateException 解析、向量化或存储失败时；该文档已存入的文本块会被撤销
     */
	public void processDocuUpload(File file, KnowledgeBase kb, IProgressMonitor monitor) {
		if(file == null || !file.exists()) {
			return;
		}
		// Checked before any chunk is written: if the name is already in this knowledge base, a
		// failure must not delete by name, since that would also remove the earlier upload's
		// chunks.
		boolean isNewDocument = !getkbFileNamesByKBId(kb.getId()).contains(file.getName());
		try {
			//第一步：提取文本
			String docString = FileParaseUtil.parseDocument(file);
			//第二步：文本分块
			List<String> chunks = StringSplitUtil.splitByFixedSize(docString, 1200, 300);
			//第三步：生成向量并存储
			//收集多个chunk的content转为向量
			monitor.beginTask("Processing", chunks.size());
			List<String> temp = new ArrayList<>();
			for(int i = 0; i < chunks.size(); i ++) {
				temp.add(chunks.get(i));
				// Flushes after every 15th chunk and after the last one; with 32 chunks, batches
				// close at i = 14, 29 and 31, holding 15, 15 and 2 texts.
				if((i+1) % 15 == 0 || i == chunks.size() - 1) { //15个content生成向量，最后一波为余数
					List<float[]> vectors = embeddingModel.getVetorFloat(temp);
					if(vectors.isEmpty() || vectors.size()== 0) {
						throw new IOException("The embedding model returned no vectors");
					}
					// The j-th vector is paired with the j-th text of the current batch by
					// position.
					for(int j = 0; j < vectors.size(); j++) {
						VectorChunk chunk = new VectorChunk();
						chunk.setKbId(kb.getId());
						chunk.setDocumentName(file.getName());
						chunk.setContent(temp.get(j));
						chunk.setVector(vectors.get(j));
						if(!addVectorChunk(chunk)) {
							throw new IOException("Failed to store a text chunk");
						}
					}
					// Clearing starts the next batch empty, so texts already stored are not
					// embedded again.
					temp.clear();
				}
				monitor.worked(1);
				// Uses the zero-based index, so with 32 chunks the last step shows 31*100/32 =
				// 96%.
				int percent = i * 100 / chunks.size(); // 百分比取整
				monitor.subTask(file.getName() + " " + percent + "%");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			// Removes every chunk stored under this file name in this knowledge base, including
			// batches already committed before the failure.
			if(isNewDocument) {
				kbDAO.deleteVectorChunkByFileNameAndKBId(kb.getId(), file.getName());
			}
			throw new IllegalStateException(file.getName() + ": " + e.getMessage(), e);
		}
	}
	
	public List<float[]> getVetorFloat(List<String> texts) {
		// Returns null both for null or empty input and when the model throws IOException, so
		// callers must check for null.
		if(texts == null || texts.isEmpty()) {
			return null;
		}
		
		try {
			return embeddingModel.getVetorFloat(texts);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 获取文本的向量
	 * 
	 * @param text
	 * @return 文本向量
	 */
	public float[] getVetorFloat(String text) {
		if(text == null || text.isEmpty()) {
			return null;
		}
		
		try {
			return embeddingModel.getVetorFloat(text);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 插入知识库
	 * 
	 * @param kb 知识库对象
	 * @return void
	 * @throws Exception 
	 */
	public void insertKnowledgeBase(KnowledgeBase kb) throws Exception {
		// 根据知识库名称判断是否知识库是否存在
		if(this.kbDAO.findKBByKBName(kb.getName()) != null) {
			throw new Exception("The knowledge base name already exists");
		}
		if(!kbDAO.insertKB(kb)) {
			throw new Exception("Failed to save the knowledge base");
		}
	}
	
	/**
	 * 根据知识库ID删除知识库
	 * 
	 * @param kb_id 知识库ID
	 * @return
	 */
	public boolean deleteKnowledgeBase(String kb_id) {
		return kbDAO.deleteKB(kb_id);
	}
	
	/**
	 * 更新知识库
	 * 
	 * @param kb
	 * @return return boolean
	 */
	public boolean updateKnowledgeBase(KnowledgeBase kb) {
		return kbDAO.updateKB(kb);
	}
	
	/**
	 * 根据知识库名称查询知识库
	 * 
	 * @param kb_Name 知识库名称
	 * @return return KnowledgeBase
	 */
	public KnowledgeBase findKBByKBName(String kb_Name) {
		return kbDAO.findKBByKBName(kb_Name);
	}
	/**
	 * 获取所有知识库
	 * 
	 * @return return List<KnowledgeBase>
	 */
	public List<KnowledgeBase> getKBList() {
		return kbDAO.getKBList();
	}
	
	/**
	 * 添加向量存储块
	 * 
	 * @param chunk
	 * @return 是否存入
	 */
	public boolean addVectorChunk(VectorChunk chunk) {
		return this.kbDAO.addVectorChunk(chunk);
	}
	
	/**
	 * 根据知识库ID查询查询最相似的存储块
	 * 
	 * @param queryVector 文本向量
	 * @param kbId 知识库ID
	 * @param topK 返回数量
	 * @return
	 */
	public List<VectorChunk> findSimilarChunkByKBId(float[] queryVector, String kbId, int topK) {
		return kbDAO.findSimilarChunkByKBId(queryVector, kbId, topK);
	}
	
	
	public List<String> getkbFileNamesByKBId(String kb_id) {
		return kbDAO.getkbFileNamesByKBId(kb_id);
	}
	
	/**
	 * 根据知识库名称和文档名删除向量存储块
	 * 
	 * @param kbName 知识库名称
	 * @param fileName 文件名
	 * @return boolean
	 */
	public boolean deleteVectorChunkByFileNameAndKBId(String kbName, String fileName) {
		// Resolves the name to an id first; the knowledge base must exist, because the result of
		// findKBByKBName is dereferenced directly.
		String id = findKBByKBName(kbName).getId();
		return kbDAO.deleteVectorChunkByFileNameAndKBId(id, fileName);
	}
	
	
	public boolean deleteVectorChunkByKBId(String kbId) {
		return this.kbDAO.deleteVectorChunkByKBId(kbId);
	}
	
}
