/*
 * Moves staged barcodes from start_import_barcode into cg_barcode, sending each SQL statement
 * through the shared DataSaver with a log label. importBarcodes first runs the requested
 * deletions. It then drops redundant staging rows, updates catalog barcodes and inserts new ones.
 * When asked, it also removes catalog barcodes that were not staged.
 */
package ru.vallera.pos.catalog.service.start.savers;

import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.catalog.service.start.DataSaver;

/**
 * Этот класс служит для сохранения импортируемых штрихкодов в БД справочника.
 *
 */
public class BarcodeSaver {
    private final DataSaver dataSaver;

    public BarcodeSaver(DataSaver dataSaver) {
        this.dataSaver = dataSaver;
    }

    /**
     * barcodesWillBeDeleted must be non-null because the final if unboxes it. Both sets must be
     * non-null as well, since deleteRequiredBarcodes calls isEmpty on them.
     */
    public void importBarcodes(Boolean barcodesWillBeDeleted,
                               Set<String> barcodesToDeleteByGoodsCode,
                               Set<String> barcodesToDeleteByGoodsCodeAndBarcode) {
        deleteRequiredBarcodes(barcodesToDeleteByGoodsCode, barcodesToDeleteByGoodsCodeAndBarcode);
        // When a barcode is staged both with and without a count, its count-less rows go, so the
        // update and insert below only see rows that carry a count.
        dataSaver.processSQL("Deleted duplicated barcodes", "DELETE FROM start_import_barcode WHERE count IS NULL AND barcode IN (SELECT barcode FROM start_import_barcode WHERE count IS NOT NULL)");
        // A staged count of -1 sets type SHORT_TYPE and, like a missing count, falls back to
        // product precision times 1000. For example, precision 2 gives count 2000, while a staged
        // 5 stays 5 with a NULL type.
        dataSaver.processSQL("Updated barcodes", "UPDATE cg_barcode b "
                        + "SET product_item = ib.product_item, "
                        + " count = COALESCE(CASE ib.count WHEN -1 THEN NULL ELSE ib.count END, (p.precision * 1000 :: bigint)), "
                        + " type = CASE ib.count WHEN -1 THEN 'SHORT_TYPE' ELSE NULL END "
                        + " FROM start_import_barcode ib, cg_product p "
                        + " WHERE b.barcode = ib.barcode "
                        + " AND ib.product_item = p.item "
        );
        // Only barcodes not yet in cg_barcode whose product exists in cg_product are inserted, one
        // row per barcode.
        dataSaver.processSQL("Inserted new barcodes", "INSERT INTO cg_barcode (barcode, count, product_item, type ) "
                + "SELECT DISTINCT ON (ib.barcode) ib.barcode, COALESCE(CASE ib.count WHEN -1 THEN NULL ELSE ib.count END, (p.precision * 1000 :: bigint)), ib.product_item,  CASE ib.count WHEN -1 THEN 'SHORT_TYPE' ELSE NULL END "
                + "FROM start_import_barcode ib "
                + " LEFT JOIN cg_product p ON ib.product_item = p.item "
                + " LEFT JOIN cg_barcode b ON ib.barcode = b.barcode "
                + " WHERE b.barcode IS NULL "
                + " AND p.item IS NOT NULL "
        );
        // Every catalog barcode absent from start_import_barcode is deleted, making the staged set
        // a full replacement.
        if (barcodesWillBeDeleted)
            dataSaver.processSQL("Deleted barcodes",
                            "DELETE FROM cg_barcode WHERE barcode IN "
                                    +"(SELECT b.barcode FROM cg_barcode b "
                                    +"LEFT JOIN start_import_barcode ib ON b.barcode = ib.barcode "
                                    +"WHERE ib.barcode IS NULL)"
            );
    }

    /**
     * Each entry becomes an SQL literal with inner quotes doubled, so A'1 becomes 'A''1'. An empty
     * set skips its statements.
     */
    public void deleteRequiredBarcodes(Set<String> barcodesToDeleteByGoodsCode,
                                       Set<String> barcodesToDeleteByGoodsCodeAndBarcode) {
            if (!barcodesToDeleteByGoodsCode.isEmpty()){
                String codes=barcodesToDeleteByGoodsCode.stream().map(s -> "'"+StringUtils.replace(s, "'", "''")+"'").collect(Collectors.joining(","));
                dataSaver.processSQL("Delete barcodes for required goods ","UPDATE cg_product SET hub_sent = false, hub_try_count = 0 WHERE item IN ("+codes+");\n"
                        + "DELETE FROM cg_barcode WHERE product_item IN ("+codes+")");
            }
            if (!barcodesToDeleteByGoodsCodeAndBarcode.isEmpty()){
                String barcodes=barcodesToDeleteByGoodsCodeAndBarcode.stream().map(s -> "'"+StringUtils.replace(s, "'", "''")+"'").collect(Collectors.joining(","));
                // Product flags are reset before the DELETE, because the UPDATE finds the products
                // through the cg_barcode rows that the DELETE removes.
                dataSaver.processSQL("Delete barcodes for required barcodes ","UPDATE cg_product pr\n"
                        + "SET hub_sent = false, hub_try_count = 0\n"
                        + "FROM cg_barcode b\n"
                        + "WHERE pr.item = b.product_item\n"
                        + "AND b.barcode IN ("+barcodes+");\n"
                        + "DELETE FROM cg_barcode WHERE barcode IN ("+ barcodes+");");
            }
        }

    public void deleteProduct(String item){
        dataSaver.processSQL("Delete product with item '" + item + "' ",
            "DELETE FROM cg_product WHERE item = '" + StringUtils.replace(item, "'", "''") + "';");
    }
}
