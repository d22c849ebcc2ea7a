/*
 * Builds a printable per-goods service document. Header methods append a title line centered to
 * the printer's normal-font width. addRecords appends one block per cashier, with numbered,
 * word-wrapped goods names and right-aligned amount strings in the small font. isEmpty tells
 * whether any goods record was written.
 */
package ru.vallera.pos.check;

import java.time.LocalDate;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.Font;
import ru.vallera.pos.fiscalprinter.datastruct.documents.SimpleServiceDocument;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Text;
import ru.vallera.pos.fiscalprinter.datastruct.documents.TextSize;
import ru.vallera.utils.CSStringUtils;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.reports.ReportRangeDate;
import ru.cynelin.reports.ReportRangeLong;
import ru.cynelin.utils.formatters.Pattern;

public class GoodsReport extends SimpleServiceDocument {

    private final int normalWidth;
    private final int smallWidth;
    private boolean empty = true;

    /**
     * When no FiscalPrinter bean is found, both widths fall back to 40 characters, so the layout
     * still works without a printer.
     */
    public GoodsReport() {
        FiscalPrinter fp = VikiBundleManager.getBean(FiscalPrinter.class);
        this.normalWidth = fp != null ? fp.getMaxCharRow(Font.NORMAL) : 40;
        this.smallWidth = fp != null ? fp.getMaxCharRow(Font.SMALL) : 40;
    }

    public void setShiftNum(Long shiftNum) {
        addText(new Text(StringUtils.center("ПОТОВАРНЫЙ ОТЧЕТ ЗА СМЕНУ № " + shiftNum, normalWidth)));
    }

    public void setDate(LocalDate date) {
        addText(new Text(StringUtils.center("ПОТОВАРНЫЙ ОТЧЕТ ЗА " + date.format(Pattern.DDMMYYYY_dots.formatter()), normalWidth)));
    }

    public void setDateRange(ReportRangeDate dateRange) {
        addText(new Text(StringUtils.center("ПОТОВАРНЫЙ ОТЧЕТ ЗА ДИАПАЗОН", normalWidth)));
        addText(new Text(StringUtils.center(
                String.format("%s - %s", dateRange.getBeginDate().format(Pattern.DDMMYYYY_dots.formatter()), dateRange.getEndDate().format(Pattern.DDMMYYYY_dots.formatter())),
                normalWidth)));
    }

    public void setShiftRange(ReportRangeLong shiftRange) {
        addText(new Text(StringUtils.center("ПОТОВАРНЫЙ ОТЧЕТ ЗА ДИАПАЗОН", normalWidth)));
        addText(new Text(StringUtils.center(String.format("%d - %d", shiftRange.getBegin(), shiftRange.getEnd()), normalWidth)));
    }

    public void addRecords(GoodsReportCashier data) {
        addText("");

        // The amount column is 10 characters wide. With a smallWidth of 40, the name column is 40
        // - 10 - 1 = 29, and each first line is 29 + 1 space + 10 = 40 characters.
        int totalStrLength = 10;
        int count = 1;
        if (StringUtils.isNotBlank(data.getName())) {
            addText(new Text(StringUtils.rightPad(data.getName(), normalWidth)));
            addText("");
        }
        for (GoodsReportCashierData report : data.getRecords()) {
            // The row number is left-padded to 2 characters and followed by a space, for example "
            // 1 ". From 100 on, the number takes three characters.
            String position = StringUtils.leftPad(String.valueOf(count++), 2) + " ";
            int goodsNameTextLength = smallWidth - totalStrLength - 1;
            List<String> goodsNameList = CSStringUtils.wordWrap(report.getGoodsName(), goodsNameTextLength, CSStringUtils.TextAlign.LEFT);

            for (int i = 0; i < goodsNameList.size(); i++) {
                String s = goodsNameList.get(i);
                String left, right;
                if (i == 0) {
                    // The line is padded and then truncated to exactly goodsNameTextLength, so the
                    // amount always starts at the same column.
                    left = StringUtils.left(
                            StringUtils.rightPad(position + s + " ", goodsNameTextLength),
                            goodsNameTextLength);
                    // Keeps only the rightmost 10 characters, so a longer amount string loses its
                    // leading characters rather than pushing the column out of line.
                    right = StringUtils.right(
                            StringUtils.leftPad(report.getAmountString(), totalStrLength, ' '),
                            totalStrLength);
                } else {
                    // Continuation lines are indented three spaces to sit under the name after the
                    // row number, and they carry no amount.
                    left = "   " + s;
                    right = "";
                }
                addText(new Text(left + " " + right, TextSize.SMALL));
            }
            // Set once per record, so isEmpty stays true only when no cashier contributed any
            // record.
            empty = false;
        }
        addText("");
    }

    public boolean isEmpty() {
        return empty;
    }
}
