/*
 * Folds a result set in which one item can repeat over several rows into one ProductBaseInfo per
 * item, in the order items first appear. The first row of an item sets its scalar fields. Every
 * row of that item can add a barcode or article and a price.
 */
package ru.vallera.pos.catalog.handlers;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.vallera.pos.catalog.PriceEntity;
import ru.vallera.pos.catalog.ProductBaseInfo;

public class ProductBaseInfoHandler {

    public static List<ProductBaseInfo> processRow(ResultSet rs) throws SQLException {
        Map<String, ProductBaseInfo> result = new LinkedHashMap<>();
        // Price ids are tracked across all items, not per item, so a price id already taken by one
        // product is skipped for the others.
        Set<Long> priceIds = new HashSet<>();
        while (rs.next()) {
            String item = rs.getString("item");
            ProductBaseInfo info = result.get(item);
            if (info == null) {
                // The weight and alcohol flags come only from the discriminator text. Any other
                // discriminator leaves both flags false.
                String discriminator = rs.getString("discriminator");
                info = new ProductBaseInfo()
                        .setItem(item)
                        .setName(rs.getString("product_name"))
                        .setPrecision(rs.getDouble("precision"))
                        .setIsWeight("ProductWeightEntity".equals(discriminator))
                        .setIsAlcohol("ProductSpiritsEntity".equals(discriminator))
                        .setAlcCode(rs.getString("alc_code"))
                        .setMeasureCode(rs.getString("measure_code"))
                        .setAlcTypeCode(rs.getString("alc_type_code"))
                        .setVolume(rs.getDouble("volume"))
                        .setAlcoholicContent(rs.getDouble("alcoholic_content"))
                        .setMarked(rs.getBoolean("marked"))
                        .setExcise(rs.getBoolean("excise"));
                result.put(item, info);
            }
            String code = rs.getString("barcode");
            if (code != null) {
                // A code whose type is SHORT_TYPE is stored as an article and any other code as a
                // barcode. A null barcode column adds nothing.
                if ("SHORT_TYPE".equals(rs.getString("type"))) {
                    info.getArticles().add(code);
                } else {
                    info.getBarcodes().add(code);
                }
            }
            // A price is built from every row. getLong reads a SQL NULL id as 0, so all rows
            // without a price share id 0 and only the first of them is kept.
            PriceEntity price = PriceEntityHandler.getPrice(rs);
            if (priceIds.add(price.getId())) {
                info.getPrices().add(price);
            }

        }
        return new ArrayList<>(result.values());
    }
}
