/*
 * Exports sale report records as spreadsheet rows. The constructor sets thin borders, writes the
 * header from the column enum and applies each column's width and number format.
 * addSaleReportRecord then appends one row per record in enum order. Tax and tax mode are written
 * as their description and short label, or as empty cells when they are absent.
 */
package ru.vallera.pos.check.service.start;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.BorderStyle;

import ru.vallera.pos.start.StartConstants;
import ru.vallera.viki.excel.BaseExcelExport;
import ru.cynelin.start.StartProductInfo;

public class SaleReportExcel extends BaseExcelExport {

    /**
     * Each constant carries a header, a width (zero keeps the default) and an optional number
     * format; declaration order fixes the column index.
     */
    private enum EXPORT_COLUMNS {
        CHECK_TIME("Время", 100),
        CHECK_SHIFT("Смена"),
        CHECK_NUM("Чек"),
        POSITION_BARCODE("Штрихкод", 100),
        POSITION_NAME("Наименование товара", 230),
        /**
         * Each format has two sections, positive values as written and negatives in red, e.g. -2.5
         * shows as -2.50 in red.
         */
        POSITION_AMOUNT("Количество", 80, "0.00#;[Red]-0.00#"),
        POSITION_CASH_PAID("Сумма наличными", 80, "0.00 ₽;[Red]-0.00 ₽"),
        POSITION_BANK_PAID("Сумма безналичными", 100, "0.00 ₽;[Red]-0.00 ₽"),
        POSITION_BARTER_PAID("Сумма встречным предоставлением", 100, "0.00 ₽;[Red]-0.00 ₽"),
        POSITION_PRE_PAID("Сумма по предоплате", 100, "0.00 ₽;[Red]-0.00 ₽"),
        POSITION_POST_PAID("Сумма по постоплате", 100, "0.00 ₽;[Red]-0.00 ₽"),
        POSITION_CATEGORY("Отдел", 200),
        POSITION_ALCO_CODE("Код алкогольной продукции", 115),
        /**
         * The escaped percent prints a literal sign, so a stored 40 shows as 40.0 % instead of
         * being multiplied by 100.
         */
        POSITION_ALCO_PERCENT("Содержание алкоголя", 80, "0.0# \\%"),
        POSITION_ALCO_VOLUME("Объём", "0.0#"),
        POSITION_DISCOUNT_CARD("Дисконтная карта", 115),
        POSITION_TAX("Ставка налогообложения", 115),
        POSITION_TAX_MODE("Система налогообложения", 115);

        private final String name;
        private final int width;
        private final String style;

        EXPORT_COLUMNS(String name) {
            this(name, 0, null);
        }

        EXPORT_COLUMNS(String name, String style) {
            this(name, 0, style);
        }

        EXPORT_COLUMNS(String name, int width) {
            this(name, width, null);
        }

        EXPORT_COLUMNS(String name, int width, String style) {
            this.name = name;
            this.width = width;
            this.style = style;
        }

        public String getName() {
            return name;
        }

        public int getWidth() {
            return width;
        }

        public String getStyle() {
            return style;
        }

        public static List<String> getHeaders() {
            return Arrays
                .stream(values())
                .map(EXPORT_COLUMNS::getName)
                .collect(Collectors.toList());
        }
    }

    public SaleReportExcel() {
        super(StartProductInfo.getInstance().getShortVersionWithProductName(), StartConstants.EXCHANGE_CATALOG);
        setAllBorders(BorderStyle.THIN);
        addHeader(EXPORT_COLUMNS.getHeaders());
        setColumnsWidthsAndStyles();
    }

    /**
     * Only positive widths and non-null styles are applied, so columns declared with just a name
     * keep the sheet's defaults.
     */
    private void setColumnsWidthsAndStyles() {
        for(int i = 0; i < columnCount; i++) {
            EXPORT_COLUMNS column = EXPORT_COLUMNS.values()[i];
            if (column.getWidth() > 0) {
                setColumnWidth(i, column.getWidth());
            }
            if (column.getStyle() != null) {
                setColumnStyle(column.getStyle(), i);
            }
        }
    }

    public void addSaleReportRecord(SaleReportRecord record) {
        // Cells must follow the enum order, one per constant.
        addRow(new Object[] {
                record.time,
                record.shiftNumber,
                record.number,
                record.barcode,
                record.name,
                record.amount,
                record.cashSum,
                record.cashlessSum,
                record.barterSum,
                record.preSum,
                record.postSum,
                record.groupName,
                record.alcCode,
                record.alcContent,
                record.alcVolume,
                record.cardNumber,
                record.tax == null ? null : record.tax.getDescription(),
                record.taxMode == null ? null : record.taxMode.getShortLabel()
        });
    }

}
