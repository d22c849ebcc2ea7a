/*
 * Maps the current row of a price query to a PriceEntity without moving the cursor.
 */
package ru.vallera.pos.catalog.handlers;

import java.sql.ResultSet;
import java.sql.SQLException;

import ru.vallera.pos.catalog.PriceEntity;

public class PriceEntityHandler {

    public static PriceEntity getPrice(ResultSet rs) throws SQLException {
        // price_number and price are read through getObject with casts, so SQL NULL stays null
        // instead of becoming 0.
        return new PriceEntity()
                .setId(rs.getLong("id"))
                .setBeginDate(rs.getTimestamp("begindate"))
                .setEndDate(rs.getTimestamp("enddate"))
                .setCurrency(rs.getString("id_currency"))
                .setNumber((Integer) rs.getObject("price_number"))
                .setPrice((Long) rs.getObject("price"));
    }
}
