/*
 * Turns rest acts and their positions into spreadsheet rows. The constructor sets borders, date
 * and number formats, writes a header row from the column enum and sizes each column; addRecord
 * then appends one row per act position. The act's fields fill the first eight cells and the
 * position's fields fill the rest, so an act with several positions repeats its act columns on
 * every row. The enum's declaration order sets the header order, the width order and the cell
 * order that addRecord must follow.
 */
package ru.vallera.pos.check.service.start;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.BorderStyle;

import ru.vallera.pos.egais.rests.EgaisActType;
import ru.vallera.pos.egais.rests.EgaisRestsAct;
import ru.vallera.pos.egais.rests.EgaisRestsActPosition;
import ru.vallera.pos.start.StartConstants;
import ru.vallera.viki.excel.BaseExcelExport;
import ru.cynelin.start.StartProductInfo;

public class RestActsExcelExport extends BaseExcelExport {

    /**
     * Declaration order fixes column positions, so reordering constants without reordering the
     * cells in addRecord puts data under the wrong headers.
     */
    private enum EXPORT_COLUMNS {
        ACT_WAYBILL_NUMBER("Номер документа", 100),
        ACT_WAYBILL_DATE("Дата", 60),
        ACT_REASON("Причина", 150),
        ACT_NOTE("Примечание", 150),
        ACT_TYPE("Тип", 100),
        ACT_SOURCE("Откуда", 100),
        ACT_DEST("Куда", 300),
        ACT_FORM_B_REG_ID("Номер справки\u00a02 к\u00a0накладной", 150),

        POSITION_NAME("Наименование", 300),
        POSITION_REAL_QUANTITY("Количество", 70),
        POSITION_PRICE("Стоимость", 70),
        POSITION_INFORM_A_REG_ID("Номер справки 1 (справки А)", 150),
        POSITION_INFORM_B_REG_ID("Номер справки 2 (справки Б)", 150),
        POSITION_CAPACITY("Объём"),
        POSITION_ALC_VOLUME("Объем алкоголя"),
        POSITION_V_CODE("Код вида алкогольной продукции"),
        POSITION_ALC_CODE("Алкокод", 150),
        POSITION_UNIT("Единица измерения"),
        POSITION_BARCODE("Штрихкод", 100),
        PRODUCER("Производитель", 300)
        ;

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

        public int getWidth() {
            return width;
        }

        public static List<String> getHeaders() {
            return Arrays
                    .stream(values())
                    .map(EXPORT_COLUMNS::getName)
                    .collect(Collectors.toList());
        }
    }

    public RestActsExcelExport() {
        super(StartProductInfo.getInstance().getShortVersionWithProductName(), StartConstants.EXCHANGE_CATALOG);
        setAllBorders(BorderStyle.THIN);
        // Doubles show one or two decimals, e.g. 0.5 as 0.5 and 1.234 as 1.23.
        setDateFormat("dd.MM.yyyy");
        setDoubleFormat("0.0#");
        addHeader(EXPORT_COLUMNS.getHeaders());
        setColumnsWidths();
    }

    /**
     * Reads the enum constant at each index up to the base class's columnCount, so width i belongs
     * to the header at index i.
     */
    private void setColumnsWidths() {
        for(int i = 0; i < columnCount; i++) {
            setColumnWidth(i, EXPORT_COLUMNS.values()[i].getWidth());
        }
    }

    public void addRecord(EgaisRestsAct restsAct, EgaisRestsActPosition position) {
        // A null act type blanks the type, source and destination cells. For an invoice type with
        // a consignee, the destination is the consignee's export string; otherwise it is the
        // type's destination. Blank text is written as empty.
        EgaisActType type = restsAct.getActType();
        addRow(new Object[] {
                restsAct.getNumber(),
                restsAct.getDate(),
                restsAct.getReason(),
                restsAct.getNote(),
                type == null ? "" : StringUtils.defaultIfBlank(type.getDescription(), ""),
                type == null ? "" : StringUtils.defaultIfBlank(type.getSource(), ""),
                type == null
                        ? ""
                        : type.isInvoice() && restsAct.getConsignee() != null
                        ? restsAct.getConsignee().toExportString()
                        : StringUtils.defaultIfBlank(type.getDest(), ""),
                restsAct.getFormBRegId(),

                position.getFullName(),
                position.getQuantity(),
                position.getPrice(),
                position.getInformF1RegId(),
                position.getInformF2RegId(),
                position.getCapacity(),
                position.getAlcVolume(),
                position.getProductVCode(),
                position.getAlcCode(),
                position.getUnitType().getUnit(),
                position.getBarcode(),
                position.getProducer() != null ? position.getProducer().toExportString() : ""
        });
    }

}
