-- Catalog: products, prices, barcodes, groups, measures, alcohol data, images, import staging,
-- catalog tiles, planned tasks and banners.

-- Ids of cg_price and of the EDO documents and positions (see PriceEntity, edo.db.DocumentEntity).
CREATE SEQUENCE catalog_hibernate_sequence;

CREATE TABLE cg_measure (
    code varchar(32) PRIMARY KEY,
    name varchar(255)
);

CREATE TABLE cg_product_groups (
    code varchar(255) PRIMARY KEY,
    parent_code varchar(255),
    name varchar(255)
);

-- Every ancestor of a group with the level of the group (roots: code = parent_code, level 0).
CREATE TABLE cg_product_groups_tree (
    code varchar(255) NOT NULL,
    parent_code varchar(255) NOT NULL,
    level integer NOT NULL
);
CREATE INDEX cg_product_groups_tree_code_idx ON cg_product_groups_tree (code);

CREATE TABLE cg_product (
    item varchar(30) PRIMARY KEY,
    parent_item varchar(30),
    name varchar(255) NOT NULL,
    short_name varchar(30),
    sort_order integer,
    discriminator varchar(32),
    lastimporttime timestamp NOT NULL DEFAULT now(),
    precision double precision NOT NULL DEFAULT 1,
    category_mask smallint NOT NULL DEFAULT 0,
    measure_code varchar(32) REFERENCES cg_measure (code),
    status integer NOT NULL DEFAULT 0,
    amount_in_package integer,
    erpcode varchar(255),
    group_code varchar(255),
    tax integer NOT NULL DEFAULT 0,
    remote_id varchar(255),
    erp_id varchar(255),
    hub_sent boolean NOT NULL DEFAULT false,
    hub_try_count integer NOT NULL DEFAULT 0,
    erp_sent boolean NOT NULL DEFAULT false,
    erp_try_count integer NOT NULL DEFAULT 0,
    insert_source integer NOT NULL DEFAULT 0,
    update_source integer NOT NULL DEFAULT 0,
    origin_country_code varchar(255),
    custom_entry_num varchar(255),
    excise_duty bigint,
    goods_attribute integer,
    marked boolean NOT NULL DEFAULT false,
    partial_content integer,
    additional_info varchar(255),
    crpt_product_group varchar(64),
    excise boolean NOT NULL DEFAULT false,
    min_age integer,
    cost bigint
);
CREATE INDEX cg_product_remote_id_idx ON cg_product (remote_id);
CREATE INDEX cg_product_erp_id_idx ON cg_product (erp_id);
CREATE INDEX cg_product_parent_item_idx ON cg_product (parent_item);
CREATE INDEX cg_product_name_idx ON cg_product (name);

CREATE TABLE cg_price (
    id bigint PRIMARY KEY DEFAULT nextval('catalog_hibernate_sequence'),
    product_item varchar(30) NOT NULL REFERENCES cg_product (item) ON DELETE CASCADE,
    price bigint NOT NULL,
    begindate timestamp,
    enddate timestamp,
    price_number integer,
    id_currency varchar(3)
);
CREATE INDEX cg_price_product_item_idx ON cg_price (product_item);

CREATE TABLE cg_barcode (
    barcode varchar(255) PRIMARY KEY,
    product_item varchar(30) NOT NULL REFERENCES cg_product (item) ON DELETE CASCADE,
    count bigint,
    type varchar(32)
);
CREATE INDEX cg_barcode_product_item_idx ON cg_barcode (product_item);

CREATE TABLE cg_productspirits_alcohol_types (
    alc_type_code varchar(32) PRIMARY KEY,
    name varchar(255),
    is_excise boolean NOT NULL DEFAULT false
);

CREATE TABLE cg_productspirits_producers (
    regid varchar(64) PRIMARY KEY,
    type varchar(16),
    inn varchar(32),
    kpp varchar(32),
    fullname varchar(1024),
    shortname varchar(255),
    country varchar(64),
    regioncode varchar(64),
    address varchar(2048)
);

CREATE TABLE cg_productspirits (
    item varchar(30) PRIMARY KEY REFERENCES cg_product (item) ON DELETE CASCADE,
    alcoholic_content double precision,
    volume double precision NOT NULL DEFAULT 0,
    alc_type_code varchar(32),
    alc_code varchar[] NOT NULL DEFAULT ARRAY[]::varchar[],
    producer_regid varchar(64)
);
CREATE INDEX cg_productspirits_alc_code_idx ON cg_productspirits USING gin (alc_code);

CREATE TABLE cg_images (
    url varchar(2048) PRIMARY KEY,
    content text
);

CREATE TABLE cg_images_to_products (
    product_remote_id varchar(255),
    product_item varchar(30),
    image_url varchar(2048) NOT NULL
);
CREATE INDEX cg_images_to_products_remote_id_idx ON cg_images_to_products (product_remote_id);

-- Minimum retail price tables, one header per start date (values in kopecks).
CREATE TABLE cg_min_retail_prices (
    id bigserial PRIMARY KEY,
    start_date date NOT NULL
);

CREATE TABLE cg_min_retail_prices_values (
    id bigserial PRIMARY KEY,
    id_mrp bigint NOT NULL REFERENCES cg_min_retail_prices (id) ON DELETE CASCADE,
    min_alcohol_content numeric,
    max_alcohol_content numeric,
    vodka_price bigint,
    other_price bigint,
    cognac_price bigint,
    brandy_price bigint,
    champagne_price bigint,
    tobacco_price bigint
);

-- Opened tare on a draft tap.
CREATE TABLE ch_opened_tare (
    id bigserial PRIMARY KEY,
    date_insert timestamp,
    id_position bigint,
    mark_code varchar(255),
    product_item varchar(30),
    tap integer,
    alc_code varchar(255),
    tare_amount numeric(13, 3),
    left_amount numeric(13, 3)
);

-- Import staging (filled by ImportProductsBatch, moved by the import_* functions).
CREATE TABLE start_import_product (
    item varchar(30),
    precision double precision,
    discriminator varchar(32),
    measure_code varchar(32),
    lastimporttime timestamp,
    name varchar(255),
    price bigint,
    group_code varchar(255),
    min_price bigint,
    max_discount_percent double precision,
    tax integer,
    remote_id varchar(255),
    erp_id varchar(255),
    image_url varchar(2048),
    image_content text,
    deleted boolean,
    source integer,
    short_name varchar(30),
    sort_order integer,
    parent_remote_id varchar(255),
    origin_country_code varchar(255),
    custom_entry_num varchar(255),
    excise_duty bigint,
    goods_attribute integer,
    marked boolean,
    partial_content integer,
    additional_info varchar(255),
    crpt_product_group varchar(64),
    excise boolean,
    min_age integer
);

CREATE TABLE start_import_product_spirits (
    item varchar(30),
    alcoholic_content double precision,
    volume double precision,
    alc_type_code varchar(32),
    alc_code text[],
    producer_regid varchar(64),
    producer_type varchar(16),
    producer_inn varchar(32),
    producer_kpp varchar(32),
    producer_full_name varchar(1024),
    producer_short_name varchar(255),
    producer_country varchar(64),
    producer_region_code varchar(64),
    producer_address varchar(2048)
);

CREATE TABLE start_import_groups (
    code varchar(255),
    parent_code varchar(255),
    name varchar(255)
);

CREATE TABLE start_import_barcode (
    barcode varchar(255),
    count bigint,
    product_item varchar(30)
);

-- Quick tiles of the sale screen.
CREATE TABLE vs_catalog_tile_groups (
    order_number integer PRIMARY KEY,
    name varchar(255)
);
INSERT INTO vs_catalog_tile_groups (order_number) VALUES (0), (1), (2), (3), (4);

CREATE TABLE vs_catalog_tiles (
    id bigserial PRIMARY KEY,
    tile_group_order_number integer NOT NULL,
    column_index integer NOT NULL,
    row_index integer NOT NULL,
    product_item varchar(255),
    group_id integer,
    name varchar(255),
    product_quantity bigint,
    product_price bigint
);

CREATE TABLE planned_tasks (
    id bigserial PRIMARY KEY,
    execution_date date,
    type varchar(64) NOT NULL,
    data text
);

CREATE TABLE modified_banners (
    id bigserial PRIMARY KEY,
    image_url varchar(2048),
    button_color varchar(32),
    button_text varchar(32),
    button_text_color varchar(32),
    priority integer,
    promo_code varchar(255),
    tag varchar(32),
    start_date date,
    finish_date date,
    image_content bytea,
    header varchar(32),
    text text
);

CREATE SEQUENCE start_export_transaction_id;

-- Sale limits (LimitsDAO): the common part of every limit (BaseLimitEntity) and one table per
-- kind keyed by the same id (AlcoholLimitEntity "ALC", AgeLimitEntity "AGE").
CREATE TABLE cg_limits (
    id bigserial PRIMARY KEY,
    discriminator varchar(16),
    guid varchar(64),
    name varchar(255),
    base boolean NOT NULL DEFAULT false,
    alcohol_percent double precision,
    create_date timestamp,
    update_date timestamp,
    deleted boolean NOT NULL DEFAULT false
);
CREATE INDEX cg_limits_guid_idx ON cg_limits (guid);

CREATE TABLE cg_limits_alcohol (
    id bigint PRIMARY KEY REFERENCES cg_limits (id) ON DELETE CASCADE,
    time_from timestamp,
    time_to timestamp,
    date_from timestamp,
    date_to timestamp,
    min_liter_price bigint,
    day_of_week smallint,
    type varchar(32)
);

CREATE TABLE cg_limits_age (
    id bigint PRIMARY KEY REFERENCES cg_limits (id) ON DELETE CASCADE,
    type smallint,
    min_age smallint
);
