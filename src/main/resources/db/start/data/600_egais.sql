-- EGAIS rests: sync state, warehouse (register 1) and sales room (register 2) rests, producers,
-- excise stamps on the rests, and acts with their positions (EgaisRestsDAOImpl).
CREATE TABLE vs_egais_rests (
    type varchar(32) PRIMARY KEY,
    sync_time timestamp,
    replyid varchar(255)
);

CREATE TABLE vs_egais_rests_producers (
    clientregid varchar(64) PRIMARY KEY,
    producertype varchar(16),
    inn varchar(32),
    kpp varchar(32),
    fullname varchar(1024),
    shortname varchar(255),
    country varchar(64),
    regioncode varchar(64),
    address varchar(2048)
);

CREATE TABLE vs_egais_rests_warehouse (
    id bigserial PRIMARY KEY,
    alccode varchar(64),
    informf1regid varchar(64),
    informf2regid varchar(64),
    quantity numeric(19, 4),
    unittype varchar(32),
    producttype varchar(32),
    fullname varchar(1024),
    shortname varchar(255),
    alcvolume numeric(10, 3),
    capacity numeric(10, 4),
    productvcode varchar(32),
    producer varchar(64)
);
CREATE INDEX vs_egais_rests_warehouse_alccode_idx ON vs_egais_rests_warehouse (alccode);

CREATE TABLE vs_egais_rests_saleroom (
    id bigserial PRIMARY KEY,
    alccode varchar(64),
    quantity numeric(19, 4),
    unittype varchar(32),
    producttype varchar(32),
    fullname varchar(1024),
    shortname varchar(255),
    alcvolume numeric(10, 3),
    capacity numeric(10, 4),
    productvcode varchar(32),
    producer varchar(64)
);
CREATE INDEX vs_egais_rests_saleroom_alccode_idx ON vs_egais_rests_saleroom (alccode);

CREATE TABLE vs_egais_rests_excises (
    excise varchar(255) PRIMARY KEY,
    alccode varchar(64),
    form2 varchar(64)
);
CREATE INDEX vs_egais_rests_excises_alccode_idx ON vs_egais_rests_excises (alccode);

CREATE TABLE vs_egais_rests_act (
    id bigserial PRIMARY KEY,
    version integer,
    act_number varchar(64),
    act_date timestamp,
    act_type varchar(64),
    reason varchar(255),
    note varchar(1024),
    replyid varchar(255),
    force_in_archive boolean NOT NULL DEFAULT false,
    formb_regid varchar(64),
    consignee varchar(64),
    return_completed boolean NOT NULL DEFAULT false,
    write_off_regid varchar(64),
    excises_processed boolean NOT NULL DEFAULT false,
    hub_sent boolean NOT NULL DEFAULT false,
    erp_sent boolean NOT NULL DEFAULT false,
    excises_rest_request_status varchar(32)
);

CREATE TABLE vs_egais_rests_act_positions (
    id bigserial PRIMARY KEY,
    id_act bigint REFERENCES vs_egais_rests_act (id) ON DELETE CASCADE,
    identity varchar(64),
    unittype varchar(32),
    producttype varchar(32),
    alccode varchar(64),
    fullname varchar(1024),
    shortname varchar(255),
    alcvolume numeric(10, 3),
    capacity numeric(10, 4),
    productvcode varchar(32),
    informf1regid varchar(64),
    informf2regid varchar(64),
    quantity numeric(19, 4),
    producer varchar(64),
    bottling_date date,
    ttn_quantity numeric(19, 4),
    ttn_number varchar(64),
    ttn_date date,
    egais_fix_date date,
    egais_fix_number varchar(64),
    price numeric(19, 2),
    barcode varchar(255),
    excise_barcodes text,
    excises_rests_complete boolean NOT NULL DEFAULT false,
    excises_rests_error text,
    excises_rests_replyid varchar(255),
    excises_rests_time timestamp
);
CREATE INDEX vs_egais_rests_act_positions_act_idx ON vs_egais_rests_act_positions (id_act);

-- Waybill acceptance acts, one per waybill, positions as JSON (WayBillActDAOImpl).
CREATE TABLE vs_egais_waybill_acts (
    id bigserial PRIMARY KEY,
    version integer,
    waybill_number varchar(64),
    waybill_regid varchar(64) UNIQUE,
    act_number varchar(64),
    act_date timestamp,
    conclusion varchar(16),
    note varchar(1024),
    replyid varchar(255),
    repeal_replyid varchar(255),
    url varchar(1024),
    act_type varchar(64),
    force_in_archive boolean NOT NULL DEFAULT false,
    excises_processed boolean NOT NULL DEFAULT false,
    hub_sent boolean NOT NULL DEFAULT false,
    positions text
);

-- Form 1 (excise rests) requests asked by the cloud hub (WayBillActDAOImpl).
CREATE TABLE vs_egais_form1_requests (
    id bigserial PRIMARY KEY,
    task_type varchar(64),
    task_id bigint,
    form1_number varchar(64),
    reply_id varchar(255),
    request_time timestamp,
    reply_data text,
    error_message text,
    hub_sent boolean NOT NULL DEFAULT false
);

-- Documents received from the UTM, kept after it gave them out (EgaisDAOImpl).
CREATE TABLE vs_egais_docs (
    id bigserial PRIMARY KEY,
    url varchar(1024) NOT NULL UNIQUE,
    doc text,
    md5 varchar(32)
);
