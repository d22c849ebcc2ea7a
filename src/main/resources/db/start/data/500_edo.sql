-- EDO: raw documents from the operator and the parsed waybills (edo.db.DocumentEntity,
-- DocumentPositionEntity, written by JDBCMapperImpl).
CREATE TABLE edo_raw_documents (
    id bigserial PRIMARY KEY,
    request_date timestamp,
    doc_flow_id varchar(255) NOT NULL,
    doc_id varchar(255) NOT NULL,
    reglament_code varchar(255),
    transaction_code varchar(255),
    package_state_system_name varchar(255),
    package_flow_system_name varchar(255),
    body bytea
);
CREATE INDEX edo_raw_documents_doc_idx ON edo_raw_documents (doc_flow_id, doc_id);

CREATE TABLE vs_edo_documents (
    id bigint PRIMARY KEY DEFAULT nextval('catalog_hibernate_sequence'),
    doc_flow_id varchar(255),
    doc_id varchar(255),
    number varchar(255),
    date timestamp,
    shipper varchar(1024),
    confirmed_notice boolean NOT NULL DEFAULT false,
    accepted boolean NOT NULL DEFAULT false,
    accepted_notice boolean NOT NULL DEFAULT false,
    send_customer_info boolean NOT NULL DEFAULT false,
    send_customer_notice boolean NOT NULL DEFAULT false,
    corrected boolean NOT NULL DEFAULT false,
    hub_sent boolean NOT NULL DEFAULT false
);
CREATE INDEX vs_edo_documents_doc_idx ON vs_edo_documents (doc_flow_id, doc_id);

CREATE TABLE vs_edo_document_positions (
    id bigint PRIMARY KEY DEFAULT nextval('catalog_hibernate_sequence'),
    id_document bigint REFERENCES vs_edo_documents (id) ON DELETE CASCADE,
    identity varchar(255),
    product_name varchar(1024),
    cost numeric(19, 2),
    quantity numeric(19, 3),
    real_quantity numeric(19, 3),
    excise_barcodes text,
    scanned_excise_barcodes text,
    pack_barcode varchar(255),
    block_barcode varchar(255),
    simple_barcode varchar(255),
    tax integer NOT NULL DEFAULT 0
);
CREATE INDEX vs_edo_document_positions_doc_idx ON vs_edo_document_positions (id_document);
