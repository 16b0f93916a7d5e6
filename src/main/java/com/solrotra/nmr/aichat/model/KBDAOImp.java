/*
 * Persists knowledge bases and vector chunks over JDBC. Each method takes a connection from
 * ConnectionUtil, runs one statement and closes its resources in finally. An SQLException is
 * printed and reported as false, null or the list built so far, never rethrown. Vectors are stored
 * as comma-separated text in vector_chunk and decoded back for similarity search. That search
 * loads every chunk of one knowledge base and ranks them in Java by cosine similarity, using a
 * bounded priority queue.
 */
package com.solrotra.nmr.aichat.model;

import com.solrotra.nmr.aichat.interfaces.IKnowledgeBaseDAO;
import com.solrotra.nmr.aichat.utils.ConnectionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;
import java.util.UUID;

/**
 * 知识库存储实现类
 */
public class KBDAOImp implements IKnowledgeBaseDAO{
    /**
     * 插入一个新的知识库
     * @param kb 知识库对象
     */
    @Override
    public boolean insertKB(KnowledgeBase kb) {
        Connection connection = null;
        PreparedStatement stmt = null;
        try {
            connection = ConnectionUtil.getConnection();
            String sql = "INSERT INTO KNOWLEDGE_BASE (id, name, model_name, model_url) VALUES (?, ?, ?, ?)";
            stmt = connection.prepareStatement(sql);
            // The id is a fresh random UUID; kb.getId() is ignored and the new id is not written
            // back to kb, so it can only be learned by querying again, for example through
            // findKBByKBName.
            stmt.setString(1, UUID.randomUUID().toString());
            stmt.setString(2, kb.getName());
            stmt.setString(3, kb.getModelName());
            stmt.setString(4, kb.getModelUrl());
            // True when at least one row was inserted; false also covers any SQLException.
            return stmt.executeUpdate() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            ConnectionUtil.close(connection, stmt, null);
        }
        return false;
    }

    /**
     * 根据ID删除一个知识库
     * @param kb_id 知识库ID
     */
    @Override
	public boolean deleteKB(String kb_id) {
		Connection connection = null;
        PreparedStatement stmt = null;
        try {
            connection = ConnectionUtil.getConnection();
            // Deletes only the KNOWLEDGE_BASE row; chunk rows for this id are cleared separately
            // by deleteVectorChunkByKBId.
            String sql = "DELETE FROM KNOWLEDGE_BASE WHERE id = ?";
            stmt = connection.prepareStatement(sql);
            stmt.setString(1, kb_id);
            return stmt.executeUpdate() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            ConnectionUtil.close(connection, stmt, null);
        }
        return false;
	}

	/**
     * 根据名称查找知识库
     * @param kb_Name 知识库名称
     * @return KnowledgeBase 知识库对象
     */
    @Override
    public KnowledgeBase findKBByKBName(String kb_Name) {
        Connection connection = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            connection = ConnectionUtil.getConnection();
            String sql = "SELECT * FROM KNOWLEDGE_BASE WHERE name = ?";
            stmt = connection.prepareStatement(sql);
            stmt.setString(1, kb_Name);
            rs = stmt.executeQuery();
            // Only the first matching row is mapped; null means either no match or a database
            // error.
            return rs.next()? mapResultSetToKB(rs) : null;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            ConnectionUtil.close(connection, stmt, rs);
        }
        return null;
    }
    
    /**
     * 更新一个已存在的知识库
     * @param kb 知识库对象
     */
    @Override
	public boolean updateKB(KnowledgeBase kb) {
		Connection connection = null;
        PreparedStatement stmt = null;
        try {
            connection = ConnectionUtil.getConnection();
            // All three columns are overwritten from kb, and the row is matched by kb's id; the
            // result is false when no row has that id.
            String sql = "UPDATE KNOWLEDGE_BASE SET name = ?, model_name = ?, model_url = ? WHERE id = ?";
            stmt = connection.prepareStatement(sql);
            stmt.setString(1, kb.getName());
            stmt.setString(2, kb.getModelName());
            stmt.setString(3, kb.getModelUrl());
            stmt.setString(4, kb.getId());
            return stmt.executeUpdate() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            ConnectionUtil.close(connection, stmt, null);
        }
        return false;
	}

	/**
     * 获取所有知识库列表
     * @return List<KnowledgeBase> 知识库对象列表
     */
    @Override
	public List<KnowledgeBase> getKBList() {
    	List<KnowledgeBase> list = new ArrayList<>();
        Connection connection = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            connection = ConnectionUtil.getConnection();
            // Unfiltered and unordered, so rows come back in whatever order the database returns
            // them.
            String sql = "SELECT * FROM knowledge_base";
            stmt = connection.createStatement();
            rs = stmt.executeQuery(sql);
            while(rs.next()) {
                list.add(mapResultSetToKB(rs));
            }
            return list;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            ConnectionUtil.close(connection, stmt, rs);
        }
        // Reached only after an SQLException; the list holds the rows mapped before it, possibly
        // none.
        return list;
	}
    
    
    @Override
    public boolean addVectorChunk(VectorChunk chunk) {
    	Connection connection = null;
        PreparedStatement stmt = null;
        try {
            connection = ConnectionUtil.getConnection();
            String sql = "INSERT INTO vector_chunk (id, kb_id, document_name, content, vector) VALUES (?, ?, ?, ?, ?)";
            stmt = connection.prepareStatement(sql);
            stmt.setString(1, UUID.randomUUID().toString());
            stmt.setString(2, chunk.getKbId());
            stmt.setString(3, chunk.getDocumentName());
            stmt.setString(4, chunk.getContent());
            // The float[] is stored as text through arrayToString and restored by stringToArray
            // when chunks are searched.
            stmt.setString(5, arrayToString(chunk.getVector()));
            return stmt.executeUpdate() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            ConnectionUtil.close(connection, stmt, null);
        }
        return false;
    }
    
    /**
     * Joins the values with commas using Float's string form, e.g. {0.5f, -1.0f} gives "0.5,-1.0";
     * there are no spaces, so stringToArray can split on commas alone.
     */
    private String arrayToString(float[] array) {
        StringBuilder sb = new StringBuilder();
        for (float f : array) {
            if (sb.length() > 0) sb.append(",");
            sb.append(f);
        }
        return sb.toString();
    }
    
    /**
     * Expects the format arrayToString writes; each part is parsed with Float.parseFloat, which
     * restores the same float values.
     */
    private float[] stringToArray(String str) {
        String[] parts = str.split(",");
        float[] array = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            array[i] = Float.parseFloat(parts[i]);
        }
        return array;
    }
    
    /**
     *  根据知识库ID查询查询最相似的存储块
     */
	@Override
	public List<VectorChunk> findSimilarChunkByKBId(float[] queryVector, String kbId, int topK) {
		List<VectorChunk> results = new ArrayList<>();
        Connection connection = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Every chunk of the knowledge base is fetched and scored in memory, so the cost grows
        // with that base's chunk count.
        String sql = "SELECT id, kb_id, document_name, content, vector FROM vector_chunk WHERE kb_id = ?";
        
        try {
            connection = ConnectionUtil.getConnection();
            stmt = connection.prepareStatement(sql);
            stmt.setString(1, kbId);
            rs = stmt.executeQuery();

            // Uses VectorChunk's natural ordering: polling the head once size exceeds topK drops
            // the least element under that ordering, so the queue ends holding the topK greatest.
            // With topK of 0 or below, every chunk is dropped and the result is empty.
            PriorityQueue<VectorChunk> queue = new PriorityQueue<>();
            while (rs.next()) {
                VectorChunk chunk = new VectorChunk();
                chunk.setId(rs.getString("id"));
                chunk.setKbId(rs.getString("kb_id"));
                chunk.setDocumentName(rs.getString("document_name"));
                chunk.setContent(rs.getString("content"));
                chunk.setVector(stringToArray(rs.getString("vector")));
                chunk.setScore(cosineSimilarity(queryVector, chunk.getVector()));
                queue.offer(chunk);
                if (queue.size() > topK) {
                    queue.poll();
                }
            }
            // Polling empties the queue in ascending order; the reverse sort then puts the
            // greatest first.
            while (!queue.isEmpty()) {
            	 results.add(queue.poll());
            }
            Collections.sort(results, Collections.reverseOrder());
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            ConnectionUtil.close(connection, stmt, rs);
        }
        return results;
	}

    /**
     * Computes dot(a,b)/(|a|*|b|) in float over a's length, e.g. a = {1,0} and b = {1,1} give
     * 1/(1*1.414) ≈ 0.707. b must be at least as long as a.
     */
    private float cosineSimilarity(float[] a, float[] b) {
        float dotProduct = 0.0f;
        float normA = 0.0f;
        float normB = 0.0f;
        for (int i = 0; i < a.length; i++) {
            dotProduct += a[i] * b[i];
            normA += a[i] * a[i];
            normB += b[i] * b[i];
        }
        return (float) (dotProduct / (Math.sqrt(normA) * Math.sqrt(normB)));
    }


	/**
	 * 根据知识库id获取知识库下所有上传文档的文档名称
	 */
	@Override
	public List<String> getkbFileNamesByKBId(String kb_id) {
		List<String> results = new ArrayList<>();
        Connection connection = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Grouping by document_name yields each name once, however many chunks it has; an empty
        // list means either no chunks or a database error.
        String sql = "select document_name from vector_chunk where kb_id = ? group by document_name";
        try {
            connection = ConnectionUtil.getConnection();
            stmt = connection.prepareStatement(sql);
            stmt.setString(1, kb_id);
            rs = stmt.executeQuery();
            while (rs.next()) {
            	results.add(rs.getString("document_name"));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            ConnectionUtil.close(connection, stmt, rs);
        }
        return results;
	}


	@Override
	public boolean deleteVectorChunkByFileNameAndKBId(String kb_id, String fileName) {
		Connection connection = null;
        PreparedStatement stmt = null;
        // Matches on both kb_id and document_name, so the same file name in another knowledge base
        // is untouched.
        String sql = "delete from vector_chunk where kb_id = ? and document_name = ?";
        try {
            connection = ConnectionUtil.getConnection();
            stmt = connection.prepareStatement(sql);
            stmt.setString(1, kb_id);
            stmt.setString(2, fileName);
            // False both when no rows matched and on an SQLException.
            return stmt.executeUpdate() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            ConnectionUtil.close(connection, stmt, null);
        }
        return false;
	}
	
	
	@Override
	public boolean deleteVectorChunkByKBId(String kb_id) {
		Connection connection = null;
        PreparedStatement stmt = null;
        // Removes every chunk of the knowledge base, whatever document it came from.
        String sql = "delete from vector_chunk where kb_id = ?";
        try {
            connection = ConnectionUtil.getConnection();
            stmt = connection.prepareStatement(sql);
            stmt.setString(1, kb_id);
            return stmt.executeUpdate() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            ConnectionUtil.close(connection, stmt, null);
        }
        return false;
	}

	
    // 映射结果集为知识库对象
    private KnowledgeBase mapResultSetToKB(ResultSet rs) throws SQLException {
        // Shared by findKBByKBName and getKBList; it reads the current row only, so the caller
        // must already have advanced it with next().
        KnowledgeBase kb = new KnowledgeBase();
        kb.setId(rs.getString("id"));
        kb.setName(rs.getString("name"));
        kb.setModelName(rs.getString("model_name"));
        kb.setModelUrl(rs.getString("model_url"));
        // insertKB does not set created_time; whatever the row holds there is read here.
        kb.setCreatedTime(rs.getTimestamp("created_time"));
        return kb;
    }

}
