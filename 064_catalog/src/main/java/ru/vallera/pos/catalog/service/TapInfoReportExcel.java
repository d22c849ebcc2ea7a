/*
 * Excel export layout for a tap report with five columns: tap number, remaining litres, container
 * volume, identification code and expiry date.
 */
package ru.vallera.pos.catalog.service;

import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFRow;

import ru.vallera.pos.start.StartConstants;
import ru.vallera.viki.excel.BaseExcelExport;
import ru.cynelin.start.StartProductInfo;

public class TapInfoReportExcel extends BaseExcelExport {

    private static final List<String> HEADER = Arrays.asList("Кран №", "Остаток (л)", "Объём тары (л)", "Код идентификации", "Годен до");

    private static final List<Integer> HEADER_WIDTH = Arrays.asList(54, 74, 90, 150, 64);

    public TapInfoReportExcel () {
        super(StartProductInfo.getInstance().getShortVersionWithProductName(), StartConstants.EXCHANGE_CATALOG);
        // Widths are matched to columns by index, so HEADER_WIDTH must stay the same length as
        // HEADER.
        for (int i = 0; i < HEADER_WIDTH.size(); i++) {
            setColumnWidth(i, HEADER_WIDTH.get(i));
        }
        // Decimals show one or two fractional digits, e.g. 2 as 2.0 and 1.25 as 1.25.
        setDoubleFormat("0.0#");
    }

    /**
     * Every one of the five cells must already exist in the row; the style is changed in place, so
     * other cells sharing it change too.
     */
    public void setBorder(SXSSFRow row, BorderStyle style) {
        for (int i = 0; i < HEADER.size(); i++) {
            CellStyle cellStyle = row.getCell(i).getCellStyle();
            cellStyle.setBorderTop(style);
            cellStyle.setBorderRight(style);
            cellStyle.setBorderBottom(style);
            cellStyle.setBorderLeft(style);
        }
    }

    public void addHeader() {
        super.addHeader(HEADER, false);
    }
}
