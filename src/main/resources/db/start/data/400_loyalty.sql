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
CREATE TABLE discounts_action_plugin_property (
    id bigserial PRIMARY KEY,
    name varchar(255) NOT NULL,
    value text
);
