/*
 * Builds a streaming spreadsheet for the retail alcohol sales journal. The constructor sets
 * borders, the date and number formats and the column widths, and writes the fixed heading block
 * through addAlcoJournalHeader. That block is the legal reference lines, a title row, the
 * organization rows read from CashSettings, a blank row, the column captions and a row that
 * numbers the columns. Everything is written at the shared rowIndex, so later rows always land
 * below the heading. addPartialSum appends labelled total rows, and its map overload writes them
 * sorted by key.
 */
package ru.vallera.pos.check.service.start;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;

import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.StartConstants;
import ru.vallera.viki.excel.BaseExcelExport;
import ru.cynelin.start.StartProductInfo;

public class AlcoJournalReportExcel extends BaseExcelExport {

	private static final String[] DOC_LOW_HEADER = new String[] {
		"Приложение № 1",
		"к приказу Федеральной службы",
		"по регулированию алкогольного рынка",
		"от 19.06.2015 N 164" };

	private static final String[] ALCO_JOURNAL_HEADER = new String[] {
		"№ п/п",
		"Дата розничной продажи",
		"Штриховой код",
		"Наименование продукции",
		"Код вида\nпродукции",
		"Емкость (л)",
		"Количество (штук)" };

	/**
	 * Read once in the constructor, before the header is built, because the organization rows need
	 * the shop name, INN, KPP and address.
	 */
	private CashSettings startProperties;

	public AlcoJournalReportExcel() {
		super(StartProductInfo.getInstance().getShortVersionWithProductName(), StartConstants.EXCHANGE_CATALOG);
		startProperties = SettingsManager.getSettings(CashSettings.class);
		setAllBorders(BorderStyle.THIN);
		setDateFormat("dd.MM.yyyy");
		setDoubleFormat("0.0#");
		addAlcoJournalHeader();
		// Columns 2 and 3 get wide widths for the barcode and name, and columns 4–6 get narrow
		// ones that fit their rotated captions.
		setColumnWidth(2, 230);
		setColumnWidth(3, 230);
		setColumnWidth(4, 40);
		setColumnWidth(5, 40);
		setColumnWidth(6, 40);
	}

	private void addAlcoJournalHeader() {
		if (sheet == null) {
			createAndSetCurrentSheet("Лист 1");
		}
		// Raises columnCount to at least the seven journal columns, without shrinking a larger
		// value already held by the base class.
		columnCount = Math.max(columnCount, ALCO_JOURNAL_HEADER.length);
		SXSSFRow rowDocLowHeader;
		SXSSFCell cell;
		CellStyle styleDocLowHeader = workbook.createCellStyle();
		styleDocLowHeader.setAlignment(HorizontalAlignment.CENTER);
		for (String docLowHeader : DOC_LOW_HEADER) {
			// Each reference line gets its own row, with the text placed only in column 6 so that
			// it sits over the last table column.
			rowDocLowHeader = sheet.createRow(rowIndex++);
			cell = rowDocLowHeader.createCell(6);
			cell.setCellStyle(styleDocLowHeader);
			cell.setCellValue(docLowHeader);
		}
		// The region is registered at rowIndex before the row is created, so it covers the title
		// row made on the next line and spans columns 0–6. The Unsafe variant skips POI's overlap
		// checks.
		sheet.addMergedRegionUnsafe(new CellRangeAddress(rowIndex, rowIndex, 0, 6));
		rowDocLowHeader = sheet.createRow(rowIndex++);
		cell = rowDocLowHeader.createCell(0);
		cell.setCellStyle(getStyle(HorizontalAlignment.CENTER, VerticalAlignment.CENTER, true, Integer.valueOf(14)));
		cell.setCellValue("Журнал учета объема розничной продажи алкогольной и спиртосодержащей продукции");
		rowDocLowHeader.setHeightInPoints(30);
		CellStyle leftBottomAlignment = getStyle(HorizontalAlignment.LEFT, VerticalAlignment.BOTTOM);
		leftBottomAlignment.setWrapText(true);
		addHeaderRow(leftBottomAlignment, "Наименование организации, Ф.И.О. индивидуального предпринимателя", startProperties.getShopOrganization());
		// Appends the KPP only when it is non-empty: INN "A" with KPP "B" gives "A / B", and with
		// an empty KPP gives just "A".
		addHeaderRow(leftBottomAlignment, "ИНН/КПП организации ИНН индивидуального предпринимателя", startProperties.getShopINN() + (StringUtils.isNotEmpty(startProperties.getShopKPP()) ? (" / " + startProperties.getShopKPP()) : ""));
		addHeaderRow(leftBottomAlignment, "Адрес места осуществления деятельности организации индивидуальным предпринимателем", startProperties.getShopAddress());
		// Skips one index, which leaves an empty row between the organization block and the table.
		rowIndex++;
		CellStyle centeredHorisontalAlignment = getStyle(HorizontalAlignment.CENTER, VerticalAlignment.CENTER, true);
		CellStyle azimuthStyle = getStyle(HorizontalAlignment.CENTER, VerticalAlignment.CENTER, true);
		azimuthStyle.setRotation((short) 90);
		setBorder(centeredHorisontalAlignment, BorderStyle.THIN);
		setBorder(azimuthStyle, BorderStyle.THIN);
		SXSSFRow firstRow = sheet.createRow(rowIndex++);
		for (int colIndex = 0; colIndex < ALCO_JOURNAL_HEADER.length; colIndex++) {
			Object value = ALCO_JOURNAL_HEADER[colIndex];
			cell = firstRow.createCell(colIndex);
			cell.setCellType(CellType.STRING);
			// Only the barcode and name captions (columns 2 and 3) stay horizontal. The other five
			// use the style rotated 90 degrees, which matches their narrow widths.
			cell.setCellStyle(colIndex != 2 && colIndex != 3 ? azimuthStyle : centeredHorisontalAlignment);
			cell.setCellValue(value.toString());
		}
		// POI treats a height of -1 as the sheet's default row height.
		firstRow.setHeight((short) -1);
		SXSSFRow secondRow = sheet.createRow(rowIndex++);
		for (int colIndex = 0; colIndex < ALCO_JOURNAL_HEADER.length; colIndex++) {
			cell = secondRow.createCell(colIndex);
			cell.setCellType(CellType.NUMERIC);
			cell.setCellStyle(centeredHorisontalAlignment);
			// Writes 1 to 7 under the captions, as the journal form requires.
			cell.setCellValue(colIndex + 1);
		}
	}

	void addPartialSum(String key, Double sum) {
		// Returns without writing anything when no sheet exists.
		if (sheet == null) {
			return;
		}
		sheet.createRow(rowIndex++);
		// The row just created sits at rowIndex - 1 because of the post-increment. The label is
		// merged over columns 0–5, which leaves column 6 for the sum.
		CellRangeAddress region = new CellRangeAddress(rowIndex - 1, rowIndex - 1, 0, 5);
		sheet.addMergedRegionUnsafe(region);
		SXSSFRow partialRow = sheet.getRow(region.getFirstRow());
		SXSSFCell cell0 = partialRow.createCell(0);
		cell0.setCellStyle(totalStyle);
		cell0.setCellType(CellType.STRING);
		cell0.setCellValue(key);
		cell0 = partialRow.createCell(6);
		cell0.setCellStyle(longStyleBold);
		cell0.setCellType(CellType.NUMERIC);
		cell0.setCellValue(sum);
	}

	/**
	 * Writes one row per entry in natural String order of the keys, whatever the map's own
	 * iteration order. An empty map adds no rows.
	 */
	void addPartialSum(Map<String,Double> map) {
		List<Entry<String, Double>> sortedList = map.entrySet().stream()
				.sorted(Map.Entry.comparingByKey()).collect(Collectors.toList());
		for (Entry<String, Double> e : sortedList) {
			addPartialSum(e.getKey(), e.getValue());
		}
	}
}
