-- Functions and report views over the check tables (schema code). Registered checks have
-- checkstatus 0 (CheckStatus.Registered); refund checks count with a negative quantity.

CREATE FUNCTION fn_to_time(p_time timestamp) RETURNS time AS $$
    SELECT p_time::time;
$$ LANGUAGE sql IMMUTABLE;

-- Net count of an excise stamp / marking code in registered checks: sales minus refunds.
CREATE FUNCTION fn_sold_excise_count(p_barcode varchar) RETURNS bigint AS $$
    SELECT COALESCE(sum(CASE WHEN pu.is_refund THEN -1 ELSE 1 END), 0)
    FROM ch_position pos
    JOIN ch_purchase pu ON pu.id = pos.id_purchase
    WHERE pos.excise_barcode = p_barcode AND pu.checkstatus = 0 AND NOT COALESCE(pos.deleted, false);
$$ LANGUAGE sql;

-- A stamp may be sold when it is not sold now, and refunded when it is.
CREATE FUNCTION fn_check_excise(p_excise_barcode varchar, p_refund boolean) RETURNS boolean AS $$
    SELECT CASE WHEN p_refund THEN fn_sold_excise_count(p_excise_barcode) > 0
        ELSE fn_sold_excise_count(p_excise_barcode) <= 0 END;
$$ LANGUAGE sql;

CREATE FUNCTION fn_check_marked(p_mark_code varchar, p_refund boolean) RETURNS boolean AS $$
    SELECT fn_check_excise(p_mark_code, p_refund);
$$ LANGUAGE sql;

-- Committed documents of every kind: purchase, money (cash in / out), shift (shift report), registration.
CREATE VIEW v_documents AS
SELECT id, 'purchase'::text AS type, datecommit, hub_sent, hub_try_count, fiscal_document_number, id_shift FROM ch_purchase
UNION ALL
SELECT id, 'money', datecommit, hub_sent, hub_try_count, fiscal_document_number, id_shift FROM ch_introduction
UNION ALL
SELECT id, 'money', datecommit, hub_sent, hub_try_count, fiscal_document_number, id_shift FROM ch_withdrawal
UNION ALL
SELECT id, 'shift', datecommit, hub_sent, hub_try_count, fiscal_document_number, id_shift FROM ch_reportshift
UNION ALL
SELECT id, 'registration', datecommit, hub_sent, hub_try_count, fiscal_document_number, id_shift FROM ch_registration;

-- Documents not yet sent to the hub, committed after the cash registration and tried fewer than
-- p_max_try_count times: up to 100 documents of the kind of the oldest one, oldest first.
CREATE FUNCTION fn_get_not_sent_documents(p_registration_date timestamp, p_max_try_count integer)
        RETURNS TABLE (id bigint, type text) AS $$
    WITH d AS (SELECT * FROM v_documents
        WHERE NOT COALESCE(hub_sent, false) AND datecommit > p_registration_date
          AND COALESCE(hub_try_count, 0) < p_max_try_count)
    SELECT d.id, d.type FROM d
    WHERE d.type = (SELECT type FROM d ORDER BY datecommit LIMIT 1)
    ORDER BY d.datecommit
    LIMIT 100;
$$ LANGUAGE sql;

-- Documents with a fiscal document number of a fiscal drive (FN number of their shift).
CREATE FUNCTION fn_get_documents_by_fd(p_fd_number bigint, p_fn_number varchar)
        RETURNS TABLE (id bigint, type text) AS $$
    SELECT d.id, d.type FROM v_documents d
    LEFT JOIN ch_shift sh ON sh.id = d.id_shift
    WHERE d.fiscal_document_number = p_fd_number AND (p_fn_number IS NULL OR sh.eklznum = p_fn_number)
    ORDER BY d.datecommit;
$$ LANGUAGE sql;

-- Alcohol positions of registered checks with the producer from the catalog and the form 2 id
-- of the excise stamp from the EGAIS rests.
CREATE VIEW v_alcohol_sale AS
SELECT ps.volume, ps.alc_type_code, ps.alcoholic_content, pos.item, pos.name, pos.excise_barcode,
    (CASE WHEN pu.is_refund THEN -pos.qnty ELSE pos.qnty END)::numeric AS amount,
    (COALESCE(ps.volume, 0) = 0) AS iskeg, ps.alc_code, pos.priceend::numeric AS price,
    pp.regid AS producer_regid, pp.type AS producer_type, pp.inn AS producer_inn, pp.kpp AS producer_kpp,
    pp.fullname AS producer_fullname, pp.shortname AS producer_shortname, pp.country AS producer_country,
    pp.regioncode AS producer_regioncode, pp.address AS producer_address, ex.form2,
    sh.numshift, pu.datecommit
FROM ch_position pos
JOIN ch_positionspirits ps ON ps.id = pos.id
JOIN ch_purchase pu ON pu.id = pos.id_purchase
LEFT JOIN ch_shift sh ON sh.id = pu.id_shift
LEFT JOIN cg_productspirits s ON s.item = pos.item
LEFT JOIN cg_productspirits_producers pp ON pp.regid = s.producer_regid
LEFT JOIN vs_egais_rests_excises ex ON ex.excise = pos.excise_barcode
WHERE pu.checkstatus = 0 AND NOT COALESCE(pos.deleted, false);

-- Alcohol journal: one row per sold (negative: refunded) alcohol position.
CREATE VIEW v_alco_journal AS
SELECT pu.datecommit, pos.excise_barcode, pos.name, ps.alc_type_code, ps.volume,
    CASE WHEN pu.is_refund THEN -pos.qnty ELSE pos.qnty END AS qnty
FROM ch_position pos
JOIN ch_positionspirits ps ON ps.id = pos.id
JOIN ch_purchase pu ON pu.id = pos.id_purchase
WHERE pu.checkstatus = 0 AND NOT COALESCE(pos.deleted, false);

-- Sales report: one row per position of a registered check (quantity negative for refunds).
CREATE VIEW v_sale_report_new AS
SELECT pu.datecommit, sh.eklznum, sh.numshift, pu.numberfield, pos.barcode, pos.name AS product_name,
    pos.group_name, (CASE WHEN pu.is_refund THEN -pos.qnty ELSE pos.qnty END)::numeric AS qnty,
    COALESCE(pos.sumfield, round(pos.pricestart * pos.qnty / 1000.0))::numeric AS pos_sum, pu.checksumend AS check_sum, ps.alc_code, ps.alcoholic_content, ps.volume,
    (SELECT c.card_number FROM ch_purchase_customers c WHERE c.id_purchase = pu.id AND c.card_number IS NOT NULL
        LIMIT 1) AS card_number,
    COALESCE(pos.tax, 0)::smallint AS tax, COALESCE(pu.tax_mode, 0)::smallint AS tax_mode, pos.measure_code,
    pu.id AS purchase_id,
    u.name AS cashier, COALESCE(pos.agent_id, pu.agent_id) AS agent_id, pos.precision
FROM ch_position pos
JOIN ch_purchase pu ON pu.id = pos.id_purchase
LEFT JOIN ch_positionspirits ps ON ps.id = pos.id
LEFT JOIN ch_shift sh ON sh.id = pu.id_shift
LEFT JOIN ch_session se ON se.id = pu.id_session
LEFT JOIN ch_user u ON u.id = se.id_user
WHERE pu.checkstatus = 0 AND NOT COALESCE(pos.deleted, false);
