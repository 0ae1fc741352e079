CREATE TABLE IF NOT EXISTS fintech_config (
    name VARCHAR(255) PRIMARY KEY,
    value VARCHAR(4000)
);

CREATE TABLE IF NOT EXISTS events (
    id BIGSERIAL PRIMARY KEY,
    event_name VARCHAR(255),
    ref_id VARCHAR(255),
    work_item_id VARCHAR(255),
    provider VARCHAR(255),
    tenant_id VARCHAR(255),
    type VARCHAR(50),
    transaction_status VARCHAR(50),
    response_code INTEGER,
    url VARCHAR(2000),
    error_message TEXT,
    created_at BIGINT,
    updated_at BIGINT
);

CREATE TABLE IF NOT EXISTS req_res_log (
    id BIGSERIAL PRIMARY KEY,
    event_id BIGINT,
    request TEXT,
    response TEXT,
    created_at BIGINT
);
