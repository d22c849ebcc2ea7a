/*
 * Sets status 1 on all products or on the listed items, then calls the database function
 * import_products_1s with the same flag. After a full reset it truncates cg_product_groups if no
 * product remains. initMeasure seeds four measure units in cg_measure and MeasureEntityCache.
 * deleteRequiredAlcocodes empties or trims alcocode arrays in cg_productspirits and resets
 * hub_sent and hub_try_count on the affected products.
 */
package ru.vallera.pos.catalog.service.start.savers;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.catalog.handlers.MeasureEntityCache;
import ru.vallera.pos.catalog.service.start.DataSaver;

/**
 * Этот класс предназначен для сохранения в БД импортированных товаров, единиц измерения и удаления алкокодов.
 *
 */
public class GoodsSaver {
    private static final Logger log = LoggerFactory.getLogger(GoodsSaver.class);

    private final DataSaver dataSaver;

    public GoodsSaver(DataSaver dataSaver) {
        this.dataSaver = dataSaver;
    }

    public void importGoods(boolean needToDeleteAllGoods, Set<String> goodsToDelete) {
        // goodsToDelete is read only when needToDeleteAllGoods is false.
        if (needToDeleteAllGoods) {
            dataSaver.processSQL("Marking all goods as deleted", "UPDATE cg_product SET status = 1");
        } else if (!goodsToDelete.isEmpty()) {
            StringBuilder codessb=new StringBuilder();
            // Each code is quoted with inner quotes doubled and prefixed by a comma, and
            // replaceOnce then drops the leading comma. For example, {"A'1","B"} gives 'A''1','B'
            // in set order.
            goodsToDelete.forEach(s->codessb.append(",'").append(StringUtils.replace(s, "'", "''")).append('\''));
            String codes=StringUtils.replaceOnce(codessb.toString(),",","");
            dataSaver.processSQL("Marking required goods as deleted", "UPDATE cg_product SET status = 1 WHERE item IN (" + codes + ")");
        }
        dataSaver.runVoidFunctionWithParam("import_products_1s(?)", needToDeleteAllGoods);
        if (needToDeleteAllGoods) {
            // Errors here are logged and not rethrown, so a failed check leaves the groups in
            // place without stopping the import.
            try (Statement stmt = dataSaver.getTransportConnection().createStatement();
                 ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM cg_product")) {
                // With CASCADE, PostgreSQL also truncates tables whose foreign keys reference
                // cg_product_groups.
                if (rs.next() && rs.getLong(1) == 0)
                    dataSaver.processSQL("Truncate product groups", "TRUNCATE cg_product_groups CASCADE");
            } catch (Exception e) {
                log.error("Unable to clean up goods groups", e);
            }
        }
    }

    public void initMeasure() {
        try (
                Statement stmt = dataSaver.getTransportConnection().createStatement();
                ResultSet rs = stmt.executeQuery("SELECT code, name FROM cg_measure WHERE code IN ('шт','кг','л','ед')")) {
            // The units are seeded only when none of the four exists; if even one is present,
            // nothing is inserted or cached.
            if (!rs.next()) {
                dataSaver.processSQL("Inserted measure codes","INSERT INTO cg_measure (code, name) VALUES ('шт','шт')");
                dataSaver.processSQL("Inserted measure codes","INSERT INTO cg_measure (code, name) VALUES ('кг','кг')");
                dataSaver.processSQL("Inserted measure codes","INSERT INTO cg_measure (code, name) VALUES ('л','л')");
                dataSaver.processSQL("Inserted measure codes","INSERT INTO cg_measure (code, name) VALUES ('ед','ед')");
                MeasureEntityCache.update("шт", "шт");
                MeasureEntityCache.update("кг", "кг");
                MeasureEntityCache.update("л", "л");
                MeasureEntityCache.update("ед", "ед");
            }
        } catch (SQLException e) {
            log.error("Error on inserting measure codes", e);
        }

    }
    public void deleteRequiredAlcocodes(boolean alcocodesWillBeDeleted,
                                        Set<String> alcocodesToDeleteByGoodsCode,
                                        Set<String> alcocodesToDeleteByAlcocode) {
        // Empties alc_code on every cg_productspirits row.
        if (alcocodesWillBeDeleted)
            dataSaver.processSQL("Deleted all alcocodes","UPDATE cg_productspirits SET alc_code = ARRAY[]::VARCHAR[]");
        if (!alcocodesToDeleteByGoodsCode.isEmpty()){
            String codes=alcocodesToDeleteByGoodsCode.stream().map(s -> "'"+StringUtils.replace(s, "'", "''")+"'").collect(Collectors.joining(","));
            dataSaver.processSQL("Delete alcocodes for required goods ","UPDATE cg_product SET hub_sent = false, hub_try_count = 0 WHERE item IN ("+codes+");\n"
                                            + "UPDATE cg_productspirits SET alc_code = ARRAY[]::VARCHAR[] WHERE item IN ("+codes+")");
        }
        if (!alcocodesToDeleteByAlcocode.isEmpty()){
            // Runs one processSQL per alcocode. Products whose array contains the code (<@) are
            // reset first, since the second statement removes the code they are matched on.
            // array_remove drops every occurrence, so {X,Y,X} without X leaves {Y}.
            alcocodesToDeleteByAlcocode.stream().map(alcocode -> StringUtils.replace(alcocode, "'", "''")).forEach(alcocode -> dataSaver.processSQL("Delete alcocodes for required goods ",
                            "UPDATE cg_product pr SET hub_sent = false, hub_try_count = 0 FROM cg_productspirits s WHERE pr.item = s.item AND ARRAY['"+alcocode+"']::VARCHAR[] <@ s.alc_code;\n"
                                    + "UPDATE cg_productspirits SET alc_code = array_remove(alc_code, '"+alcocode+"'::VARCHAR) where ARRAY['" +alcocode+ "']::VARCHAR[] <@ alc_code")
                    );
        }
    }

}
