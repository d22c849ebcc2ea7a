/*
 * Builds an Excel sheet of EGAIS waybill data with one row per waybill and position pair. The
 * constructor passes the product version and exchange catalog to the base export, then sets thin
 * borders, a day-month-year date format, a number format with one or two decimals, the header row
 * and the column widths. The EXPORT_COLUMNS constant order drives the headers, widths and row
 * layout, so callers only need to call addRecord once per position after construction.
 */
package ru.vallera.pos.check.service.start;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.BorderStyle;

import ru.vallera.pos.egais.Conclusion;
import ru.vallera.pos.egais.EgaisWayBill;
import ru.vallera.pos.egais.EgaisWayBillPosition;
import ru.vallera.pos.start.StartConstants;
import ru.vallera.viki.excel.BaseExcelExport;
import ru.cynelin.start.StartProductInfo;

public class WaybillExcelExport extends BaseExcelExport {

    /**
     * Declaration order is the column order: getHeaders emits names in this order,
     * setColumnsWidths indexes values() by column, and addRecord's array must list its values at
     * the same positions, so a new column needs both a constant and an array element at matching
     * indexes.
     */
    private enum EXPORT_COLUMNS {
        WAYBILL_TTN_NUMBER("Номер ТТН", 100),
        WAYBILL_DATE("Дата"),
        WAYBILL_SHIPPER_NAME("Поставщик", 300),
        WAYBILL_REG_ID("Номер справки\u00a02 к\u00a0накладной", 150),
        WAYBILL_ACT_DATE("Дата акта", 70),
        WAYBILL_UTM_FAIL_DESCRIPTION("Причина отказа УТМ", 100),
        POSITION_NAME("Наименование товара", 300),
        POSITION_PRICE("Стоимость", 70),
        POSITION_WAYBILL_QUANTITY("Количество по ТТН", 70),
        POSITION_REAL_QUANTITY("Количество по акту", 70),
        POSITION_INFORM_A_REG_ID("Номер справки 1 (справки А)", 150),
        POSITION_INFORM_B_REG_ID("Номер справки 2 (справки Б)", 150),
        POSITION_CAPACITY("Объём"),
        POSITION_ALC_VOLUME("Объем алкоголя"),
        POSITION_V_CODE("Код вида алкогольной продукции"),
        POSITION_ALC_CODE("Алкокод", 150),
        POSITION_IS_KEG("Единица измерения"),
        POSITION_BARCODE("Штрихкод", 100),
        PRODUCER("Производитель", 300);

        private final String name;
        private final int width;

        /**
         * Columns declared without a width get 60.
         */
        EXPORT_COLUMNS(String name) {
            this(name, 60);
        }

        EXPORT_COLUMNS(String name, int width) {
            this.name = name;
            this.width = width;
        }

        public String getName() {
            return name;
        }

        public int getWidth(){
            return width;
        }

        public static List<String> getHeaders() {
            return Arrays.stream(values())
                    .map(EXPORT_COLUMNS::getName)
                    .collect(Collectors.toList());
        }
    }


    public WaybillExcelExport() {
        super(StartProductInfo.getInstance().getShortVersionWithProductName(), StartConstants.EXCHANGE_CATALOG);
        setAllBorders(BorderStyle.THIN);
        setDateFormat("dd.MM.yyyy");
        setDoubleFormat("0.0#");
        addHeader(EXPORT_COLUMNS.getHeaders());
        setColumnsWidths();
    }

    /**
     * Column i takes the width of the i-th constant, so columnCount from the base class must not
     * exceed the number of constants or values()[i] goes out of bounds.
     */
    private void setColumnsWidths() {
        for (int i = 0; i < columnCount; i++) {
            setColumnWidth(i, EXPORT_COLUMNS.values()[i].getWidth());
        }
    }

    public void addRecord(EgaisWayBill wayBill, EgaisWayBillPosition position) {
        // Appends one row, so a waybill with several positions repeats its waybill fields on each
        // row. A null shipper or producer becomes an empty string, and the failure reason shows
        // the tickets comment only when a rejected ticket exists, otherwise "-". Real quantity is
        // "" when there is no act, "-" when the act's conclusion is REJECTED, and otherwise the
        // position's real quantity.
        addRow(new Object[]{
                wayBill.getNumber(),
                wayBill.getDate(),
                wayBill.getShipper() == null ? "" : wayBill.getShipper().toExportString(),
                wayBill.getWBRegId(),
                wayBill.getActDate(),
                wayBill.hasRejectedTicket() ? wayBill.getWayBillTicketsComment() : "-",
                position.getProductFullName() != null ? position.getProductFullName() : position.getProductShortName(),
                position.getPrice(),
                position.getQuantity(),
                wayBill.getWayBillAct() != null ? wayBill.getWayBillAct().getConclusion() == Conclusion.REJECTED ? "-" :
                        position.getRealQuantity() : "",
                position.getInformARegId(),
                position.getInformBRegId(),
                position.getCapacity(),
                position.getAlcVolume(),
                position.getProductVCode(),
                position.getProductAlcCode(),
                position.isKeg() ? "дал" : "шт",
                position.getBarcode(),
                position.getProducer() == null ? "" : position.getProducer().toExportString()
        });
    }

}
