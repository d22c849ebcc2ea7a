-- Loyalty sale restrictions of products (product_marking) and groups (group_code).
-- A restriction's value lies in one of the value tables below, keyed by its code:
-- loy_products_min_price_restriction (min price, kopecks) or
-- loy_products_max_discount_restriction (max discount, share 0..1).
CREATE TABLE loy_cg_sale_restrictions (
    code varchar(255) PRIMARY KEY,
    deleted boolean NOT NULL DEFAULT false,
    lastimporttime timestamp,
    product_marking varchar(30),
    group_code varchar(255),
    sincedate timestamp,
    sincetime time,
    tilldate timestamp,
    tilltime time,
    daysmask integer
);
CREATE INDEX loy_cg_sale_restrictions_marking_idx ON loy_cg_sale_restrictions (product_marking);
CREATE INDEX loy_cg_sale_restrictions_group_idx ON loy_cg_sale_restrictions (group_code);

CREATE TABLE loy_products_min_price_restriction (
    code varchar(255) PRIMARY KEY REFERENCES loy_cg_sale_restrictions (code) ON DELETE CASCADE,
    value bigint NOT NULL
);

CREATE TABLE loy_products_max_discount_restriction (
    code varchar(255) PRIMARY KEY REFERENCES loy_cg_sale_restrictions (code) ON DELETE CASCADE,
    value double precision NOT NULL
);

-- Properties of the discount action plugins (name, value); the discount card categories of an action are
-- stored as categories[N] (CardsDAO keeps only the card types named there).
-- Advertising (discount) actions and their plugins (AdvertisingActionEntity, ActionPluginEntity): a plugin is a
-- class whose fields get the values of its properties; a collection or object property holds its elements/fields
-- as child properties (parent_id).
CREATE TABLE discounts_advertising_action (
    id bigint PRIMARY KEY,
    guid varchar(255) NOT NULL UNIQUE,
    name varchar(255),
    active boolean NOT NULL DEFAULT true,
    use_restrictions boolean,
    source varchar(32),
    positional boolean NOT NULL DEFAULT true,
    mode varchar(32),
    priority double precision NOT NULL DEFAULT 0,
    works_anytime boolean NOT NULL DEFAULT false,
    work_period_start timestamp,
    work_period_finish timestamp
);

CREATE TABLE discounts_action_plugin (
    id bigint PRIMARY KEY,
    action_id bigint REFERENCES discounts_advertising_action (id) ON DELETE CASCADE,
    class_name varchar(255),
    type varchar(32)
);
CREATE INDEX discounts_action_plugin_action_idx ON discounts_action_plugin (action_id);

CREATE TABLE discounts_action_plugin_property (
    id bigserial PRIMARY KEY,
    name varchar(255) NOT NULL,
    value text,
    class_name varchar(255),
    plugin_id bigint REFERENCES discounts_action_plugin (id) ON DELETE CASCADE,
    parent_id bigint REFERENCES discounts_action_plugin_property (id) ON DELETE CASCADE,
    action_id bigint REFERENCES discounts_advertising_action (id) ON DELETE CASCADE
);
CREATE INDEX discounts_action_plugin_property_plugin_idx ON discounts_action_plugin_property (plugin_id);
CREATE INDEX discounts_action_plugin_property_parent_idx ON discounts_action_plugin_property (parent_id);

-- Loyalty transactions: the discounts a check got (LoyTransactionEntity, LoyDiscountPositionEntity), the actions
-- named there (LoyAdvActionInPurchaseEntity) and the cards.
CREATE TABLE loy_adv_action_in_purchase (
    id bigint PRIMARY KEY,
    guid varchar(255),
    action_name varchar(255),
    apply_mode varchar(32)
);
CREATE INDEX loy_adv_action_in_purchase_guid_idx ON loy_adv_action_in_purchase (guid);

CREATE TABLE loy_transaction (
    id bigint PRIMARY KEY,
    cash_number bigint,
    shift_number bigint,
    purchase_number bigint,
    sale_time timestamp,
    transaction_time timestamp,
    operation_type boolean NOT NULL DEFAULT true,
    discount_value_total bigint NOT NULL DEFAULT 0,
    purchase_amount bigint NOT NULL DEFAULT 0
);

CREATE TABLE loy_discount_positions (
    id bigint PRIMARY KEY,
    transaction_id bigint REFERENCES loy_transaction (id) ON DELETE CASCADE,
    adv_action_id bigint REFERENCES loy_adv_action_in_purchase (id),
    discount_amount bigint NOT NULL DEFAULT 0,
    discount_purchase boolean NOT NULL DEFAULT false,
    good_code varchar(255),
    qnty bigint,
    position_order integer NOT NULL DEFAULT 0,
    card_number varchar(255)
);
CREATE INDEX loy_discount_positions_tx_idx ON loy_discount_positions (transaction_id);

CREATE TABLE loy_purchase_cards (
    id bigint PRIMARY KEY,
    card_number varchar(255)
);

CREATE TABLE loy_discount_cards (
    id bigint PRIMARY KEY,
    card_number varchar(255)
);
