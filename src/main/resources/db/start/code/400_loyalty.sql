-- Loyalty views over the sale restrictions (schema code).

-- Restrictions with their kind: r_type 1 = max discount (share 0..1), 2 = min price (kopecks).
CREATE VIEW v_loy_sale_restrictions AS
SELECT r.*, CASE WHEN mx.code IS NOT NULL THEN 1 WHEN mn.code IS NOT NULL THEN 2 END AS r_type,
    mx.value AS r_max_value, mn.value AS r_min_value
FROM loy_cg_sale_restrictions r
LEFT JOIN loy_products_max_discount_restriction mx ON mx.code = r.code
LEFT JOIN loy_products_min_price_restriction mn ON mn.code = r.code;

-- Products with their group, the group path from the root ("A>>>B>>>C") and their restrictions:
-- one row per restriction (restriction columns NULL when there is none).
CREATE VIEW v_search_loy_products AS
WITH RECURSIVE gp (code, path) AS (
    SELECT code, code::text FROM cg_product_groups WHERE parent_code IS NULL OR parent_code = code
    UNION ALL
    SELECT g.code, gp.path || '>>>' || g.code FROM cg_product_groups g JOIN gp ON g.parent_code = gp.code
    WHERE g.code <> g.parent_code
)
SELECT p.item, p.name, p.discriminator, p.remote_id, p.precision, p.group_code, gp.path,
    r.deleted AS r_deleted, r.r_type, r.r_max_value, r.r_min_value, r.code AS r_code,
    r.sincedate AS r_sdate, r.sincetime AS r_stime, r.tilldate AS r_tdate, r.tilltime AS r_ttime,
    r.daysmask AS r_daysmask
FROM cg_product p
LEFT JOIN gp ON gp.code = p.group_code
LEFT JOIN v_loy_sale_restrictions r ON r.product_marking = p.item;

CREATE VIEW v_search_loy_groups_restrictions AS
SELECT r.group_code, r.deleted, r.r_type, r.r_max_value, r.r_min_value, r.code, r.sincedate, r.sincetime,
    r.tilldate, r.tilltime, r.daysmask
FROM v_loy_sale_restrictions r
WHERE r.group_code IS NOT NULL;
