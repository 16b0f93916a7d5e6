-- Knowledge base schema (H2), created when missing
CREATE TABLE IF NOT EXISTS KNOWLEDGE_BASE (
    id VARCHAR(36) PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    model_name VARCHAR(255),
    model_url VARCHAR(1024),
    created_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS vector_chunk (
    id VARCHAR(36) PRIMARY KEY,
    kb_id VARCHAR(36) NOT NULL,
    document_name VARCHAR(1024) NOT NULL,
    content CLOB,
    vector CLOB
);
