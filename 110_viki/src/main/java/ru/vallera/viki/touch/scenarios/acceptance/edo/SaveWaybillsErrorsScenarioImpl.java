/*
 * Builds a Word report of the marking-code errors in a received waybill and hands it to export.
 * executeSynced checks the waybill for errors and, if there are any, calls saveErrors under a
 * spinner. saveErrors lays out headings, bordered note boxes, two-column tables and a numbered
 * list through the createLine, addTable and createNumberingList helpers. Every helper appends to
 * the same XWPFDocument, so the order of calls is the order on the page. The file is written under
 * the USB storage root for the WAYBILLS_ERRORS report type, and its path is wrapped in a Report
 * for the export scenario. init must run first, because both settings and the storage daemon come
 * from it.
 */
package ru.vallera.viki.touch.scenarios.acceptance.edo;

import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.xwpf.usermodel.Borders;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.TextAlignment;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFAbstractNum;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFNumbering;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTAbstractNum;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBody;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTLvl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STNumberFormat;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth;

import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.core.DaemonManager;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.acceptance.edo.SaveWaybillsErrorsScenario;
import ru.vallera.viki.core.scenarios.common.ExportScenario;
import ru.vallera.viki.core.scenarios.reports.Report;
import ru.vallera.viki.core.scenarios.reports.ReportType;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.daemons.USBStorageDaemon;
import ru.cynelin.edo.EdoWayBill;
import ru.cynelin.edo.EdoWayBillError;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.Now;

public class SaveWaybillsErrorsScenarioImpl implements SaveWaybillsErrorsScenario {

    private static final String DEFAULT_FONT_FAMILY = "Roboto";
    /**
     * Size in points for every run that does not pass its own size; only the report title
     * overrides it, with 20.
     */
    private static final int DEFAULT_FONT_SIZE = 12;

    /**
     * Supplies the receiver's organisation name and INN for the "Получатель" table, since the
     * waybill only carries the receiver's EDO ID.
     */
    private CashSettings cashSettings;
    /**
     * Filled in by a callback once the daemon becomes available, so saveErrors relies on that
     * callback having already fired.
     */
    protected USBStorageDaemon usbStorageDaemon;

    @UI
    private DialogManager dialogManager;

    @Use
    private ExportScenario exportScenario;

    @Override
    public void init() {
        cashSettings = SettingsManager.getSettings(CashSettings.class);
        DaemonManager.getWhenAvailable(USBStorageDaemon.class, daemon -> usbStorageDaemon = daemon);
    }

    @Override
    public void executeSynced(EdoWayBill wayBill) {
        if (wayBill.hasErrors()) {
            dialogManager.showSpinner(V.L("Edo.Acceptance.Saving"));
            try {
                Path resultFile = saveErrors(wayBill);
                // The waybill is attached to the report alongside the file path, so export can use
                // its data for the e-mail.
                exportScenario.runWith(new Report(ReportType.WAYBILLS_ERRORS, resultFile).setObjectForEmail(wayBill));
                completeScenario();
            } catch (Exception e) {
                dialogManager.showDialog((Entity) DialogsCommons.getErrorGotItBad(V.L("Edo.Acceptance.Saving.Error"), e.getMessage(), this::completeScenario));
            }
        } else {
            completeScenario();
        }
    }

    private Path saveErrors(EdoWayBill wayBill) throws Exception {
        XWPFDocument document = new XWPFDocument();
        CTBody body = document.getDocument().getBody();
        // Only the section's page margins are touched here; the left margin is set to 1000 in
        // OOXML page-margin units (twentieths of a point), and the other margins are left
        // unchanged.
        CTSectPr ctSectPr = ObjectUtils.defaultIfNull(body.getSectPr(), body.addNewSectPr());
        CTPageMar ctpagemar = ObjectUtils.defaultIfNull(ctSectPr.getPgMar(), ctSectPr.addNewPgMar());

        ctpagemar.setLeft(BigInteger.valueOf(1000L));

        // Отчёт об ошибках в УПД
        XWPFParagraph paragraph = createLine(document, DEFAULT_FONT_FAMILY, 20, true, UnderlinePatterns.NONE, "Отчёт об ошибках в УПД");
        // createLine always left-aligns, so the title is re-aligned to centre after creation.
        paragraph.setAlignment(ParagraphAlignment.CENTER);
        // Paragraph "lines" spacing is in hundredths of a line, so 100 leaves one blank line after
        // the paragraph; the same value is used throughout the report.
        paragraph.setSpacingAfterLines(100);

        // Дата формирования отчета
        createLine(document, true, "Дата формирования отчета");
        createLine(document, false, Now.localDateTime().format(Pattern.DDMMYYYY_HHmmss_dots_colon.formatter())).setSpacingAfterLines(100);

        // Имя файла титула продавца
        createLine(document, true, "Имя файла титула продавца");
        createLine(document, false, wayBill.getSellerTitle());

        // Примечание
        paragraph = createLine(document, true, "Примечание");
        // The heading gets top, left and right borders and the next paragraph gets left, bottom
        // and right ones. Together the two paragraphs read as a single framed box.
        paragraph.setBorderTop(Borders.SINGLE);
        paragraph.setBorderLeft(Borders.SINGLE);
        paragraph.setBorderRight(Borders.SINGLE);
        paragraph = createLine(document, false, "Необходим для выяснения статуса обработки документа в «Честном Знаке»");
        paragraph.setBorderLeft(Borders.SINGLE);
        paragraph.setBorderBottom(Borders.SINGLE);
        paragraph.setBorderRight(Borders.SINGLE);
        paragraph.setSpacingAfterLines(100);

        // Идентификатор документооборота
        createLine(document, true, "Идентификатор документооборота");
        createLine(document, false, wayBill.getDocFlowId()).setSpacingAfterLines(100);

        // Таблицы с реквизитами документа, отправителя и получателя
        addTable(document, "Документ", 400L, Pair.of("Номер", wayBill.getNumber()), Pair.of("Дата", wayBill.getDate().format(Pattern.DDMMYYYY_dots.formatter())));
        addTable(document, "Отправитель", 400L, Pair.of("Наименование", wayBill.getShipperName()), Pair.of("ИНН", wayBill.getShipperInn()), Pair.of("ЭДО ID", wayBill.getShipperId()));
        addTable(document, "Получатель", 400L, Pair.of("Наименование", cashSettings.getShopOrganization()), Pair.of("ИНН", cashSettings.getShopINN()), Pair.of("ЭДО ID", wayBill.getOwnId()));

        // Примечание с условиями перехода права собственности
        paragraph = createLine(document, true, "Примечание");
        // Opens a box that createNumberingList continues with side borders and closes with a
        // bottom border on its last item.
        paragraph.setBorderTop(Borders.SINGLE);
        paragraph.setBorderLeft(Borders.SINGLE);
        paragraph.setBorderRight(Borders.SINGLE);
        createNumberingList(document, "Чтобы после приёмки права собственности перешли к получателю, должны быть выполнены условия:", STNumberFormat.DECIMAL,
                "Товар должен быть в системе «Честный Знак»",
                "Товар должен принадлежать отправителю в системе «Честный Знак»",
                "Товар должен быть в статусе «В обороте»");

        // Таблица с описанием ошибок
        boolean insertPageBreak = true;
        for (Map.Entry<String, Set<EdoWayBillError>> entry : wayBill.getErrors().entrySet()) {
            String cisInformation = entry.getKey();
            Set<EdoWayBillError> errors = entry.getValue();
            // Each map key becomes a table title, and each error becomes a row pairing its code
            // with a text. The first column is 600 wide instead of the 400 used for the requisites
            // tables, leaving 900 for the text.
            addTable(document, cisInformation, 600L, insertPageBreak, errors.stream()
                    .map(error -> {
                        // Checks run in order, so an internal status never mentions the owner. An
                        // owner INN that differs from the shipper's INN adds the owner, and a
                        // not-for-sale status adds the status text. If none of these apply, the
                        // row text stays empty. StringUtils.equals treats two nulls as equal, but
                        // a null on only one side counts as a different owner.
                        String errorText = "";
                        if (error.getStatus().isInternal()) {
                            errorText = String.format("Статус «%s»", error.getStatus().getDescription());
                        } else if (error.getStatus().notForSale() && !StringUtils.equals(wayBill.getShipperInn(), error.getOwnerInn())) {
                            errorText = String.format("Принадлежит %s (ИНН %s), статус кода «%s»", error.getOwnerName(), error.getOwnerInn(), error.getStatus().getDescription());
                        } else if (error.getStatus().notForSale()) {
                            errorText = String.format("Статус кода «%s»", error.getStatus().getDescription());
                        } else if(!StringUtils.equals(wayBill.getShipperInn(), error.getOwnerInn())) {
                            errorText = String.format("Принадлежит %s (ИНН %s)", error.getOwnerName(), error.getOwnerInn());
                        }
                        return Pair.of(error.getCis(), errorText);
                    }).collect(Collectors.toList()));
            insertPageBreak = false;
        }

        // Что делать?
        paragraph = createLine(document, true, "Что делать?");
        // This spacing separates the box from the last error table, because nothing above it adds
        // spacing after.
        paragraph.setSpacingBeforeLines(100);
        paragraph.setBorderTop(Borders.SINGLE);
        paragraph.setBorderLeft(Borders.SINGLE);
        paragraph.setBorderRight(Borders.SINGLE);
        paragraph = createLine(document, false, "Передайте информацию о проверке кодов маркировки своему поставщику.\nЕсли он не является собственником товара в системе «Честный Знак», он должен принять УПД\nс кодами маркировки от своего поставщика.\nКоды в статусе отличном от «В обороте» — нужно ввести в оборот.");
        paragraph.setBorderLeft(Borders.SINGLE);
        paragraph.setBorderRight(Borders.SINGLE);
        paragraph.setBorderBottom(Borders.SINGLE);

        // Формируем файл
        String fileName = String.format(new Locale("ru", "RU"), "ОШИБКИ_УПД_%s_%s.docx", wayBill.getNumber(), wayBill.getDocFlowId()).replaceAll("[\\\\/:\"*?<>|]+", "_");
        Path result = usbStorageDaemon.getRootForReport(ReportType.WAYBILLS_ERRORS).resolve(fileName);
        // try-with-resources closes the stream whether or not writing succeeds.
        try (FileOutputStream out = new FileOutputStream(result.toFile())) {
            document.write(out);
            document.close();
        }

        return result;
    }

    @SafeVarargs
    private final void addTable(XWPFDocument document, String title, long firstColumnSize, Pair<String, String>... rows) {
        addTable(document, title, firstColumnSize, false, Stream.of(rows).collect(Collectors.toList()));
    }

    private void addTable(XWPFDocument document, String title, long firstColumnSize, boolean insertPageBreak, Collection<Pair<String, String>> rows) {
        // The bold title paragraph goes above the table, with one line of spacing before it and an
        // optional page break.
        XWPFParagraph titleParagraph = createLine(document, true, title);
        titleParagraph.setSpacingBeforeLines(100);
        titleParagraph.setPageBreak(insertPageBreak);
        XWPFTable table = document.createTable();
        // All inside and outer table borders are removed, so the table shows as plain aligned
        // columns.
        table.setInsideHBorder(XWPFTable.XWPFBorderType.NONE, 0, 0, "");
        table.setInsideVBorder(XWPFTable.XWPFBorderType.NONE, 0, 0, "");
        CTTblPr tbl = table.getCTTbl().getTblPr();
        tbl.getTblBorders().getTop().setVal(STBorder.NONE);
        tbl.getTblBorders().getRight().setVal(STBorder.NONE);
        tbl.getTblBorders().getBottom().setVal(STBorder.NONE);
        tbl.getTblBorders().getLeft().setVal(STBorder.NONE);

        /* Ширина ячеек в PCT: 1500 - это условные 100% ширины, значение setW 750 занимает 50% */
        for(int i = 1; i < rows.size(); i++) {
            table.createRow();
        }
        int r = 0;
        for (Pair<String, String> rowPair : rows) {
            XWPFTableRow row = table.getRow(r++);
            // The first cell holds the key and gets firstColumnSize as its width. A second cell is
            // then added for the value, with the remaining 1500 - firstColumnSize: 400 gives 1100,
            // and 600 gives 900.
            XWPFTableCell cell = row.getCell(0);
            CTTblWidth cellWidth = cell.getCTTc().addNewTcPr().addNewTcW();
            cellWidth.setType(STTblWidth.PCT);
            cellWidth.setW(BigInteger.valueOf(firstColumnSize));
            // The text goes into the paragraph the cell already contains rather than a new one, so
            // no empty line is left in the cell.
            XWPFParagraph paragraph = cell.getParagraphArray(0);
            createString(paragraph, DEFAULT_FONT_FAMILY, DEFAULT_FONT_SIZE, false, UnderlinePatterns.NONE, rowPair.getKey());
            cell = row.addNewTableCell();
            cellWidth = cell.getCTTc().addNewTcPr().addNewTcW();
            cellWidth.setType(STTblWidth.PCT);
            cellWidth.setW(BigInteger.valueOf(1500L - firstColumnSize));
            paragraph = cell.getParagraphArray(0);
            createString(paragraph, DEFAULT_FONT_FAMILY, DEFAULT_FONT_SIZE, false, UnderlinePatterns.NONE, rowPair.getValue());
        }
    }

    private void createNumberingList(XWPFDocument document, String heder, STNumberFormat.Enum numberType, String... values) {
        // The header line has only side borders, continuing the box whose top was drawn by the
        // caller's heading paragraph.
        XWPFParagraph firstParagraph = createLine(document, heder);
        firstParagraph.setBorderLeft(Borders.SINGLE);
        firstParagraph.setBorderRight(Borders.SINGLE);

        // A single-level abstract numbering is built. Decimal format uses the level text "%1."
        // starting at 1, giving "1.", "2.", "3."; any other format gets a bullet and no start
        // value.
        CTAbstractNum cTAbstractNum = CTAbstractNum.Factory.newInstance();
        cTAbstractNum.setAbstractNumId(BigInteger.valueOf(0));

        CTLvl cTLvl = cTAbstractNum.addNewLvl();
        cTLvl.addNewNumFmt().setVal(numberType);
        cTLvl.addNewLvlText().setVal(numberType == STNumberFormat.DECIMAL ? "%1." : "•");
        if (numberType == STNumberFormat.DECIMAL) {
            cTLvl.addNewStart().setVal(BigInteger.valueOf(1));
        }

        XWPFAbstractNum abstractNum = new XWPFAbstractNum(cTAbstractNum);
        XWPFNumbering document_numbering = document.createNumbering();

        // The abstract definition is registered first, and then a concrete numbering that
        // references it. The returned numID is what each list paragraph is linked to.
        BigInteger abstractNumID = document_numbering.addAbstractNum(abstractNum);
        BigInteger numID = document_numbering.addNum(abstractNumID);

        XWPFParagraph paragraph = null;
        for (String value : values) {
            paragraph = createLine(document, value);
            paragraph.setNumID(numID);
            paragraph.setVerticalAlignment(TextAlignment.CENTER);
            // Items are indented by 500 on the first line so the markers sit inside the side
            // borders.
            paragraph.setIndentationFirstLine(500);
            paragraph.setBorderLeft(Borders.SINGLE);
            paragraph.setBorderRight(Borders.SINGLE);
        }
        // The bottom border goes only on the last item, closing the box; with no values, the box
        // is left without a bottom border.
        if (paragraph != null) {
            paragraph.setBorderBottom(Borders.SINGLE);
        }
    }

    private XWPFParagraph createLine(XWPFDocument document, String text) {
        return createLine(document, DEFAULT_FONT_FAMILY, DEFAULT_FONT_SIZE, false, UnderlinePatterns.NONE, text);
    }

    private XWPFParagraph createLine(XWPFDocument document, boolean bold, String text) {
        return createLine(document, DEFAULT_FONT_FAMILY, DEFAULT_FONT_SIZE, bold, UnderlinePatterns.NONE, text);
    }

    /**
     * Each call appends a new left-aligned paragraph with one formatted run and returns it, so
     * callers can add borders or spacing afterwards.
     */
    private XWPFParagraph createLine(XWPFDocument document, String fontFamily, int fontSize, boolean bold, UnderlinePatterns underlinePatterns, String text) {
        XWPFParagraph paragraph = document.createParagraph();
        paragraph.setAlignment(ParagraphAlignment.LEFT);
        createString(paragraph, fontFamily, fontSize, bold, underlinePatterns, text);
        return paragraph;
    }

    private void createString(XWPFParagraph paragraph, String fontFamily, int fontSize, boolean bold, UnderlinePatterns underlinePatterns, String text) {
        // Every call adds a new run, so formatting applies only to this text, and repeated calls
        // on one paragraph append after the existing text.
        XWPFRun paragraphRun = paragraph.createRun();
        paragraphRun.setBold(bold);
        paragraphRun.setUnderline(underlinePatterns);
        paragraphRun.setFontFamily(fontFamily);
        paragraphRun.setFontSize(fontSize);
        paragraphRun.setText(text);
    }

}
