-- EGAIS rests functions (schema code).

-- Moves all warehouse rests (register 1) to the sales room (register 2): quantities are added per
-- alc code and the warehouse is emptied. Returns the number of warehouse rows moved.
CREATE FUNCTION fn_move_all_to_saleroom() RETURNS integer AS $$
DECLARE
    n integer;
BEGIN
    UPDATE vs_egais_rests_saleroom s SET quantity = COALESCE(s.quantity, 0) + w.quantity
        FROM (SELECT alccode, sum(quantity) AS quantity FROM vs_egais_rests_warehouse GROUP BY alccode) w
        WHERE s.alccode = w.alccode;
    INSERT INTO vs_egais_rests_saleroom (alccode, quantity, unittype, producttype, fullname, shortname, alcvolume,
            capacity, productvcode, producer)
        SELECT DISTINCT ON (w.alccode) w.alccode, sum(w.quantity) OVER (PARTITION BY w.alccode), w.unittype,
            w.producttype, w.fullname, w.shortname, w.alcvolume, w.capacity, w.productvcode, w.producer
        FROM vs_egais_rests_warehouse w
        WHERE NOT EXISTS (SELECT 1 FROM vs_egais_rests_saleroom s WHERE s.alccode = w.alccode);
    DELETE FROM vs_egais_rests_warehouse;
    GET DIAGNOSTICS n = ROW_COUNT;
    RETURN n;
END;
$$ LANGUAGE plpgsql;
