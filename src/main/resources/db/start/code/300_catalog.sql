-- Catalog views and functions (schema code; recreated on every version update).

-- Minimum retail price of a product: its live MINPRICE_<item> restriction (kopecks).
CREATE VIEW v_min_price_restrictions AS
SELECT DISTINCT ON (r.product_marking) r.product_marking AS item, v.value AS min_retail_price
FROM loy_cg_sale_restrictions r
JOIN loy_products_min_price_restriction v ON v.code = r.code
WHERE NOT r.deleted AND r.product_marking IS NOT NULL AND r.code LIKE 'MINPRICE\_%'
ORDER BY r.product_marking, v.value DESC;

-- A product with its prices, barcodes and root group: one row per price and barcode.
CREATE VIEW v_get_product AS
SELECT pr.item, pr.discriminator, pr.measure_code, pr.name AS product_name, pr.short_name, pr.sort_order,
    pr.tax, pr.precision, pr.status, pr.category_mask, pr.remote_id, pr.erp_id, pr.hub_sent, pr.hub_try_count,
    pr.erp_sent, pr.erp_try_count, pr.lastimporttime, pr.insert_source, pr.update_source, pr.parent_item,
    mrp.min_retail_price, pr.origin_country_code, pr.custom_entry_num, pr.excise_duty, pr.goods_attribute,
    pr.marked, pr.partial_content, pr.additional_info, pr.crpt_product_group, pr.excise, pr.min_age, pr.cost,
    p.id,
    (COALESCE((p.begindate)::timestamp with time zone, (now() - '1 year'::interval)))::timestamp without time zone AS begindate,
    (COALESCE(p.id_currency, 'RUB'::character varying))::character varying(3) AS id_currency,
    p.enddate,
    COALESCE(p.price_number, 1) AS price_number,
    COALESCE(p.price, (0)::bigint) AS price,
    b.barcode, b.product_item, b.count, b.type,
    g.name AS group_name
FROM cg_product pr
LEFT JOIN cg_price p ON p.product_item = pr.item
LEFT JOIN cg_barcode b ON b.product_item = pr.item
LEFT JOIN v_min_price_restrictions mrp ON mrp.item = pr.item
LEFT JOIN LATERAL (
    SELECT rg.name FROM cg_product_groups_tree t
    JOIN cg_product_groups rg ON rg.code = t.parent_code AND rg.code = rg.parent_code
    WHERE t.code = pr.group_code LIMIT 1) g ON true
ORDER BY pr.item;

-- One row per barcode (articles go to the article column) for the goods export.
CREATE VIEW v_get_export_products AS
SELECT pr.item, pr.discriminator, b.barcode, pr.name, COALESCE(p.price, 0) AS price, s.alc_type_code, s.volume,
    s.alcoholic_content AS alco_content, pr.precision, g.name AS group_name, pr.tax, s.alc_code, a.barcode AS article,
    mrp.min_retail_price, pr.origin_country_code, pr.custom_entry_num, pr.excise_duty, pr.goods_attribute, pr.marked,
    pr.excise, pr.partial_content, pr.additional_info, pr.measure_code, pr.crpt_product_group, pr.min_age
FROM cg_product pr
LEFT JOIN LATERAL (SELECT price FROM cg_price WHERE product_item = pr.item
    ORDER BY price_number NULLS LAST, id LIMIT 1) p ON true
LEFT JOIN cg_barcode b ON b.product_item = pr.item AND b.type IS DISTINCT FROM 'SHORT_TYPE'
LEFT JOIN LATERAL (SELECT barcode FROM cg_barcode WHERE product_item = pr.item AND type = 'SHORT_TYPE'
    ORDER BY barcode LIMIT 1) a ON true
LEFT JOIN cg_productspirits s ON s.item = pr.item
LEFT JOIN cg_product_groups g ON g.code = pr.group_code
LEFT JOIN v_min_price_restrictions mrp ON mrp.item = pr.item;

-- Alcohol products with their codes, barcodes and producer: one row per barcode.
CREATE VIEW v_search_spirit_product AS
SELECT pr.item, pr.name, s.alc_code, s.alc_type_code, s.alcoholic_content, s.volume, b.barcode,
    pp.regid AS producer_regid, pp.type AS producer_type, pp.inn AS producer_inn, pp.kpp AS producer_kpp,
    pp.fullname AS producer_fullname, pp.shortname AS producer_shortname, pp.country AS producer_country,
    pp.regioncode AS producer_regioncode, pp.address AS producer_address
FROM cg_product pr
JOIN cg_productspirits s ON s.item = pr.item
LEFT JOIN cg_barcode b ON b.product_item = pr.item
LEFT JOIN cg_productspirits_producers pp ON pp.regid = s.producer_regid;

-- Alcohol part of one product (ProductSpiritsEntityDeserializer); alc_code is its first code.
CREATE VIEW v_spirit_product AS
SELECT s.item, s.alcoholic_content, s.volume, COALESCE(t.is_excise, false) AS is_excise, s.alc_type_code,
    t.name AS alc_type_name, (s.alc_code)[1] AS alc_code,
    pp.regid AS producer_regid, pp.type AS producer_type, pp.inn AS producer_inn, pp.kpp AS producer_kpp,
    pp.fullname AS producer_fullname, pp.shortname AS producer_shortname, pp.country AS producer_country,
    pp.regioncode AS producer_regioncode, pp.address AS producer_address
FROM cg_productspirits s
LEFT JOIN cg_productspirits_alcohol_types t ON t.alc_type_code = s.alc_type_code
LEFT JOIN cg_productspirits_producers pp ON pp.regid = s.producer_regid;

-- A quick tile with the product it points at (by item or by barcode).
CREATE VIEW v_catalog_tiles AS
SELECT t.tile_group_order_number, t.column_index, t.row_index, t.name AS short_name, p.name AS product_name,
    t.product_item, COALESCE(t.product_quantity, b.count, (p.precision * 1000)::bigint) AS product_quantity,
    t.product_price, (b.count IS NOT NULL OR COALESCE(p.marked, false)) AS product_quantity_readonly,
    p.precision AS product_precision, t.group_id, ci.content AS image_content, cip.product_remote_id, ci.url
FROM vs_catalog_tiles t
LEFT JOIN cg_barcode b ON b.barcode = t.product_item
LEFT JOIN cg_product p ON p.item = COALESCE(b.product_item, t.product_item)
LEFT JOIN LATERAL (SELECT * FROM cg_images_to_products x
    WHERE x.product_item = p.item OR x.product_remote_id = p.remote_id OR x.product_remote_id = p.erp_id
    LIMIT 1) cip ON true
LEFT JOIN cg_images ci ON ci.url = cip.image_url;

CREATE FUNCTION fn_truncate_import_tables() RETURNS void AS $$
    TRUNCATE start_import_product, start_import_product_spirits, start_import_groups, start_import_barcode;
$$ LANGUAGE sql;

-- Moves the staged products (start_import_*) into the catalog: deleted rows remove their product,
-- the others are inserted or updated with their price, alcohol data, producer, image, barcodes
-- (when p_barcodes) and min price / max discount restrictions. Returns the number of products saved.
CREATE FUNCTION fn_import_staged_products(p_barcodes boolean) RETURNS integer AS $$
DECLARE
    n integer;
BEGIN
    DELETE FROM cg_product WHERE item IN (SELECT item FROM start_import_product WHERE deleted);

    CREATE TEMP TABLE tmp_import_product ON COMMIT DROP AS
        SELECT DISTINCT ON (item) * FROM start_import_product
        WHERE NOT COALESCE(deleted, false) AND item IS NOT NULL
        ORDER BY item, lastimporttime DESC NULLS LAST;

    INSERT INTO cg_measure (code, name)
        SELECT DISTINCT measure_code, measure_code FROM tmp_import_product
        WHERE measure_code IS NOT NULL
    ON CONFLICT (code) DO NOTHING;

    INSERT INTO cg_product AS c (item, name, short_name, sort_order, discriminator, lastimporttime, precision,
            measure_code, status, group_code, tax, remote_id, erp_id, hub_sent, hub_try_count, insert_source,
            update_source, origin_country_code, custom_entry_num, excise_duty, goods_attribute, marked,
            partial_content, additional_info, crpt_product_group, excise, min_age)
        SELECT item, COALESCE(name, item), short_name, sort_order, discriminator, COALESCE(lastimporttime, now()),
            COALESCE(precision, 1), measure_code, 0, group_code, COALESCE(tax, 0), remote_id, erp_id, false, 0,
            COALESCE(source, 0), COALESCE(source, 0), origin_country_code, custom_entry_num, excise_duty,
            goods_attribute, COALESCE(marked, false), partial_content, additional_info, crpt_product_group,
            COALESCE(excise, false), min_age
        FROM tmp_import_product
    ON CONFLICT (item) DO UPDATE SET
        name = EXCLUDED.name, short_name = EXCLUDED.short_name, sort_order = EXCLUDED.sort_order,
        discriminator = EXCLUDED.discriminator, lastimporttime = EXCLUDED.lastimporttime,
        precision = EXCLUDED.precision, measure_code = EXCLUDED.measure_code, status = 0,
        group_code = EXCLUDED.group_code, tax = EXCLUDED.tax,
        remote_id = COALESCE(EXCLUDED.remote_id, c.remote_id), erp_id = COALESCE(EXCLUDED.erp_id, c.erp_id),
        hub_sent = false, hub_try_count = 0, update_source = EXCLUDED.update_source,
        origin_country_code = EXCLUDED.origin_country_code, custom_entry_num = EXCLUDED.custom_entry_num,
        excise_duty = EXCLUDED.excise_duty, goods_attribute = EXCLUDED.goods_attribute, marked = EXCLUDED.marked,
        partial_content = EXCLUDED.partial_content, additional_info = EXCLUDED.additional_info,
        crpt_product_group = EXCLUDED.crpt_product_group, excise = EXCLUDED.excise, min_age = EXCLUDED.min_age;
    GET DIAGNOSTICS n = ROW_COUNT;

    UPDATE cg_product c SET parent_item = p.item
        FROM tmp_import_product s, cg_product p
        WHERE c.item = s.item AND s.parent_remote_id IS NOT NULL
          AND (p.remote_id = s.parent_remote_id OR p.erp_id = s.parent_remote_id) AND p.item <> c.item;

    DELETE FROM cg_price WHERE product_item IN (SELECT item FROM tmp_import_product WHERE price IS NOT NULL);
    INSERT INTO cg_price (product_item, price, price_number, id_currency)
        SELECT item, price, 1, 'RUB' FROM tmp_import_product WHERE price IS NOT NULL;

    INSERT INTO cg_productspirits_producers AS pp (regid, type, inn, kpp, fullname, shortname, country, regioncode, address)
        SELECT DISTINCT ON (producer_regid) producer_regid, producer_type, producer_inn, producer_kpp, producer_full_name,
            producer_short_name, producer_country, producer_region_code, producer_address
        FROM start_import_product_spirits WHERE producer_regid IS NOT NULL
    ON CONFLICT (regid) DO UPDATE SET type = EXCLUDED.type, inn = EXCLUDED.inn, kpp = EXCLUDED.kpp,
        fullname = EXCLUDED.fullname, shortname = EXCLUDED.shortname, country = EXCLUDED.country,
        regioncode = EXCLUDED.regioncode, address = EXCLUDED.address;

    INSERT INTO cg_productspirits AS c (item, alcoholic_content, volume, alc_type_code, alc_code, producer_regid)
        SELECT DISTINCT ON (s.item) s.item, s.alcoholic_content, COALESCE(s.volume, 0), s.alc_type_code,
            COALESCE(s.alc_code, ARRAY[]::text[])::varchar[], s.producer_regid
        FROM start_import_product_spirits s JOIN cg_product p ON p.item = s.item
    ON CONFLICT (item) DO UPDATE SET alcoholic_content = EXCLUDED.alcoholic_content, volume = EXCLUDED.volume,
        alc_type_code = EXCLUDED.alc_type_code,
        alc_code = ARRAY(SELECT DISTINCT unnest(c.alc_code || EXCLUDED.alc_code)),
        producer_regid = COALESCE(EXCLUDED.producer_regid, c.producer_regid);

    INSERT INTO cg_images AS i (url, content)
        SELECT DISTINCT ON (image_url) image_url, image_content FROM tmp_import_product WHERE image_url IS NOT NULL
    ON CONFLICT (url) DO UPDATE SET content = COALESCE(EXCLUDED.content, i.content);
    DELETE FROM cg_images_to_products WHERE product_item IN (SELECT item FROM tmp_import_product WHERE image_url IS NOT NULL);
    INSERT INTO cg_images_to_products (product_remote_id, product_item, image_url)
        SELECT COALESCE(remote_id, erp_id), item, image_url FROM tmp_import_product WHERE image_url IS NOT NULL;

    IF p_barcodes THEN
        INSERT INTO cg_barcode AS b (barcode, count, product_item, type)
            SELECT DISTINCT ON (ib.barcode) ib.barcode,
                COALESCE(CASE ib.count WHEN -1 THEN NULL ELSE ib.count END, (p.precision * 1000)::bigint),
                ib.product_item, CASE ib.count WHEN -1 THEN 'SHORT_TYPE' END
            FROM start_import_barcode ib JOIN cg_product p ON p.item = ib.product_item
            ORDER BY ib.barcode, ib.count NULLS LAST
        ON CONFLICT (barcode) DO UPDATE SET count = EXCLUDED.count, product_item = EXCLUDED.product_item,
            type = EXCLUDED.type;
    END IF;

    INSERT INTO loy_cg_sale_restrictions AS r (code, deleted, lastimporttime, product_marking)
        SELECT 'MINPRICE_' || item, false, now(), item FROM tmp_import_product WHERE min_price IS NOT NULL
    ON CONFLICT (code) DO UPDATE SET deleted = false, lastimporttime = now();
    INSERT INTO loy_products_min_price_restriction (code, value)
        SELECT 'MINPRICE_' || item, min_price FROM tmp_import_product WHERE min_price IS NOT NULL
    ON CONFLICT (code) DO UPDATE SET value = EXCLUDED.value;
    INSERT INTO loy_cg_sale_restrictions AS r (code, deleted, lastimporttime, product_marking)
        SELECT 'MAXDISCOUNT_' || item, false, now(), item FROM tmp_import_product WHERE max_discount_percent IS NOT NULL
    ON CONFLICT (code) DO UPDATE SET deleted = false, lastimporttime = now();
    INSERT INTO loy_products_max_discount_restriction (code, value)
        SELECT 'MAXDISCOUNT_' || item, max_discount_percent FROM tmp_import_product WHERE max_discount_percent IS NOT NULL
    ON CONFLICT (code) DO UPDATE SET value = EXCLUDED.value;

    DROP TABLE tmp_import_product;
    RETURN n;
END;
$$ LANGUAGE plpgsql;

-- 1C/Atol text import: barcodes are saved afterwards by BarcodeSaver. Goods marked deleted
-- (status = 1) before the import and not imported again are removed.
CREATE FUNCTION import_products_1s(p_delete_all boolean) RETURNS void AS $$
BEGIN
    PERFORM fn_import_staged_products(false);
    DELETE FROM cg_product WHERE status = 1;
END;
$$ LANGUAGE plpgsql;

CREATE FUNCTION import_products_excel() RETURNS void AS $$
    SELECT fn_import_staged_products(true);
$$ LANGUAGE sql;

CREATE FUNCTION import_products_egais() RETURNS void AS $$
    SELECT fn_import_staged_products(true);
$$ LANGUAGE sql;

CREATE FUNCTION import_products_kabinet() RETURNS void AS $$
    SELECT fn_import_staged_products(true);
$$ LANGUAGE sql;

CREATE FUNCTION import_products_kabinet_search() RETURNS void AS $$
    SELECT fn_import_staged_products(true);
$$ LANGUAGE sql;

-- Deletes products (with their children) by cloud id, by ERP id, or by ERP id pattern (LIKE).
CREATE FUNCTION fn_delete_kabinet_product(p_remote_id varchar) RETURNS integer AS $$
    WITH d AS (DELETE FROM cg_product WHERE remote_id = p_remote_id
        OR parent_item IN (SELECT item FROM cg_product WHERE remote_id = p_remote_id) RETURNING 1)
    SELECT count(*)::integer FROM d;
$$ LANGUAGE sql;

CREATE FUNCTION fn_delete_erp_product(p_erp_id varchar) RETURNS integer AS $$
    WITH d AS (DELETE FROM cg_product WHERE erp_id = p_erp_id
        OR parent_item IN (SELECT item FROM cg_product WHERE erp_id = p_erp_id) RETURNING 1)
    SELECT count(*)::integer FROM d;
$$ LANGUAGE sql;

CREATE FUNCTION fn_delete_erp_product_like(p_erp_id varchar) RETURNS integer AS $$
    WITH d AS (DELETE FROM cg_product WHERE erp_id LIKE p_erp_id
        OR parent_item IN (SELECT item FROM cg_product WHERE erp_id LIKE p_erp_id) RETURNING 1)
    SELECT count(*)::integer FROM d;
$$ LANGUAGE sql;

CREATE FUNCTION fn_mark_products_as_sent(p_items varchar[]) RETURNS integer AS $$
    WITH u AS (UPDATE cg_product SET hub_sent = true WHERE item = ANY (p_items) RETURNING 1)
    SELECT count(*)::integer FROM u;
$$ LANGUAGE sql;

CREATE FUNCTION fn_mark_products_as_sent_erp(p_items varchar[]) RETURNS integer AS $$
    WITH u AS (UPDATE cg_product SET erp_sent = true WHERE item = ANY (p_items) RETURNING 1)
    SELECT count(*)::integer FROM u;
$$ LANGUAGE sql;

CREATE FUNCTION fn_inc_products_hub_try_count(p_items varchar[]) RETURNS integer AS $$
    WITH u AS (UPDATE cg_product SET hub_try_count = hub_try_count + 1 WHERE item = ANY (p_items) RETURNING 1)
    SELECT count(*)::integer FROM u;
$$ LANGUAGE sql;

CREATE FUNCTION fn_inc_products_erp_try_count(p_items varchar[]) RETURNS integer AS $$
    WITH u AS (UPDATE cg_product SET erp_try_count = erp_try_count + 1 WHERE item = ANY (p_items) RETURNING 1)
    SELECT count(*)::integer FROM u;
$$ LANGUAGE sql;

-- Saves a producer and links it to the alcohol products that carry the alc code.
CREATE FUNCTION insert_producer(p_alc_code varchar, p_regid varchar, p_type varchar, p_inn varchar, p_kpp varchar,
        p_fullname varchar, p_shortname varchar, p_country varchar, p_regioncode varchar, p_address varchar)
        RETURNS integer AS $$
    INSERT INTO cg_productspirits_producers (regid, type, inn, kpp, fullname, shortname, country, regioncode, address)
        VALUES (p_regid, p_type, p_inn, p_kpp, p_fullname, p_shortname, p_country, p_regioncode, p_address)
    ON CONFLICT (regid) DO UPDATE SET type = EXCLUDED.type, inn = EXCLUDED.inn, kpp = EXCLUDED.kpp,
        fullname = EXCLUDED.fullname, shortname = EXCLUDED.shortname, country = EXCLUDED.country,
        regioncode = EXCLUDED.regioncode, address = EXCLUDED.address;
    WITH u AS (UPDATE cg_productspirits SET producer_regid = p_regid
        WHERE ARRAY[p_alc_code]::varchar[] <@ alc_code RETURNING 1)
    SELECT count(*)::integer FROM u;
$$ LANGUAGE sql;

-- Minimum retail price (kopecks) on a date for an alcohol type, strength (%) and volume (l), from
-- the newest table started on or before the date. Prices of the table are per 0.5 l (sparkling
-- wine: per 0.75 l) and scale with the volume.
CREATE FUNCTION fn_get_min_retail_price(p_date date, p_alc_type_code varchar, p_alcohol_content numeric,
        p_volume numeric) RETURNS bigint AS $$
    SELECT round(CASE
            WHEN p_alc_type_code = '200' THEN v.vodka_price / 0.5
            WHEN p_alc_type_code IN ('229', '230', '231') THEN v.cognac_price / 0.5
            WHEN p_alc_type_code IN ('232', '237') THEN v.brandy_price / 0.5
            WHEN p_alc_type_code IN ('440', '441', '442', '443') THEN v.champagne_price / 0.75
            ELSE v.other_price / 0.5
        END * p_volume)::bigint
    FROM cg_min_retail_prices_values v
    WHERE v.id_mrp = (SELECT id FROM cg_min_retail_prices WHERE start_date <= p_date
            ORDER BY start_date DESC, id DESC LIMIT 1)
      AND (v.min_alcohol_content IS NULL OR p_alcohol_content > v.min_alcohol_content)
      AND (v.max_alcohol_content IS NULL OR p_alcohol_content <= v.max_alcohol_content)
    ORDER BY v.min_alcohol_content DESC NULLS LAST
    LIMIT 1;
$$ LANGUAGE sql;

-- Minimum retail price of tobacco (kopecks) on a date.
CREATE FUNCTION fn_get_min_retail_price_tobacco(p_date date) RETURNS bigint AS $$
    SELECT v.tobacco_price FROM cg_min_retail_prices_values v
    WHERE v.id_mrp = (SELECT id FROM cg_min_retail_prices WHERE start_date <= p_date
            ORDER BY start_date DESC, id DESC LIMIT 1)
      AND v.tobacco_price IS NOT NULL
    LIMIT 1;
$$ LANGUAGE sql;

-- Removes the min retail price restrictions of the products of one type (discriminator).
CREATE FUNCTION fn_clear_min_retail_price(p_discriminator varchar) RETURNS integer AS $$
    WITH d AS (DELETE FROM loy_cg_sale_restrictions
        WHERE code LIKE 'MINPRICE\_%'
          AND product_marking IN (SELECT item FROM cg_product WHERE discriminator = p_discriminator)
        RETURNING 1)
    SELECT count(*)::integer FROM d;
$$ LANGUAGE sql;
