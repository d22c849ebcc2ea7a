/*
 * Builds one xlsx document through a streaming POI workbook and writes it out once. Formats,
 * widths and borders come first; then rows are added in order, each add method writing at rowIndex
 * and advancing it, on a sheet created at first need unless a subclass chose one. Header captions
 * set columnCount, the width that caption rows merge to; data rows get a cell style by value type,
 * with per-column styles overriding the number ones, and count as records. store writes the file
 * and disposes the workbook.
 */
package ru.vallera.viki.excel;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An Excel (xlsx) table written row by row: a header row, then one row per record. Numbers,
 * dates and text get their own cell styles; every style shares the same border.
 */
public abstract class BaseExcelExport {
	private static final Logger log = LoggerFactory.getLogger(BaseExcelExport.class);

	/**
	 * Pixels to the column width unit (1/256 of a character, about 7 pixels wide).
	 */
	private static final int PIXEL_WIDTH = 256 / 7;

	/**
	 * Streaming workbook: with default settings POI keeps only a window of recent rows in memory
	 * and flushes older ones to temporary files.
	 */
	protected final SXSSFWorkbook workbook = new SXSSFWorkbook();
	protected SXSSFSheet sheet;
	/**
	 * Zero-based index of the next row to create, shared by all add methods and not reset when the
	 * sheet changes.
	 */
	protected int rowIndex;
	/**
	 * Widest header added so far; addHeaderRow stretches its value cell to the last of these
	 * columns.
	 */
	protected int columnCount;
	/**
	 * Right-aligned bold styles for subclasses; both are built the same way and carry no number
	 * format.
	 */
	protected final CellStyle totalStyle;
	protected final CellStyle longStyleBold;

	private final CellStyle headerStyle;
	private final CellStyle textStyle;
	private final CellStyle longStyle;
	private final CellStyle doubleStyle;
	private final CellStyle dateStyle;
	private final Map<Integer, CellStyle> columnStyles = new HashMap<>();
	/**
	 * Counts addRow calls only; header and caption rows do not count.
	 */
	private int recordCount;

	/**
	 * @param application written as the creating application of the document
	 * @param tempDir     folder the streaming workbook keeps its rows in
	 */
	protected BaseExcelExport(String application, Path tempDir) {
		log.debug("Excel export by {} (temporary rows in {})", application, tempDir);
		workbook.getXSSFWorkbook().getProperties().getExtendedProperties().getUnderlyingProperties().setApplication(application);
		headerStyle = getStyle(HorizontalAlignment.CENTER, VerticalAlignment.CENTER, true);
		headerStyle.setWrapText(true);
		textStyle = workbook.createCellStyle();
		longStyle = workbook.createCellStyle();
		// Whole numbers without decimals, so 1234.6 shows as 1235.
		longStyle.setDataFormat(workbook.createDataFormat().getFormat("0"));
		doubleStyle = workbook.createCellStyle();
		// Two decimals, so 3.14159 shows as 3.14 until setDoubleFormat changes it.
		doubleStyle.setDataFormat(workbook.createDataFormat().getFormat("0.00"));
		dateStyle = workbook.createCellStyle();
		dateStyle.setDataFormat(workbook.createDataFormat().getFormat("dd.MM.yyyy HH:mm:ss"));
		totalStyle = getStyle(HorizontalAlignment.RIGHT, VerticalAlignment.CENTER, true);
		longStyleBold = getStyle(HorizontalAlignment.RIGHT, VerticalAlignment.CENTER, true);
		// Must run after all fixed styles exist, since setAllBorders touches each of them; an
		// override of getDefaultBorder runs here, before subclass fields are assigned.
		setAllDefaultBorders();
	}

	protected BorderStyle getDefaultBorder() {
		return BorderStyle.THIN;
	}

	protected void setAllDefaultBorders() {
		setAllBorders(getDefaultBorder());
	}

	public void setAllBorders(BorderStyle style) {
		for (CellStyle cellStyle : new CellStyle[] { headerStyle, textStyle, longStyle, doubleStyle, dateStyle, totalStyle, longStyleBold }) {
			setBorder(cellStyle, style);
		}
		// Column styles added so far are updated too; ones added later get the border by cloning
		// doubleStyle.
		columnStyles.values().forEach(cellStyle -> setBorder(cellStyle, style));
	}

	protected void setBorder(CellStyle cellStyle, BorderStyle style) {
		cellStyle.setBorderTop(style);
		cellStyle.setBorderRight(style);
		cellStyle.setBorderBottom(style);
		cellStyle.setBorderLeft(style);
	}

	public void setDateFormat(String format) {
		// Cells share the style object, so the new format applies to every date cell, ones already
		// written included.
		dateStyle.setDataFormat(workbook.createDataFormat().getFormat(format));
	}

	public void setDoubleFormat(String format) {
		// Column styles already made by setColumnStyle were cloned earlier and keep their own
		// format.
		doubleStyle.setDataFormat(workbook.createDataFormat().getFormat(format));
	}

	/**
	 * Numbers in the given columns take this format instead of the double or long one.
	 */
	public void setColumnStyle(String format, int... columns) {
		// Each column gets its own style cloned from doubleStyle, keeping its borders; a repeated
		// column replaces its entry. Example: setColumnStyle("0.000", 2, 5) makes integer and
		// decimal values in columns 2 and 5 show three decimals.
		for (int column : columns) {
			CellStyle style = workbook.createCellStyle();
			style.cloneStyleFrom(doubleStyle);
			style.setDataFormat(workbook.createDataFormat().getFormat(format));
			columnStyles.put(column, style);
		}
	}

	/**
	 * @param width in pixels
	 */
	public void setColumnWidth(int column, int width) {
		// PIXEL_WIDTH is 36 by integer division, so 100 pixels become 3600 units, about 14
		// characters wide.
		createSheetIfAbsent().setColumnWidth(column, width * PIXEL_WIDTH);
	}

	protected CellStyle getStyle(HorizontalAlignment horizontal, VerticalAlignment vertical) {
		return getStyle(horizontal, vertical, false);
	}

	protected CellStyle getStyle(HorizontalAlignment horizontal, VerticalAlignment vertical, boolean bold) {
		return getStyle(horizontal, vertical, bold, null);
	}

	/**
	 * Each call makes a new style and a new font without borders; a null fontSize keeps the
	 * default height.
	 */
	protected CellStyle getStyle(HorizontalAlignment horizontal, VerticalAlignment vertical, boolean bold, Integer fontSize) {
		CellStyle style = workbook.createCellStyle();
		style.setAlignment(horizontal);
		style.setVerticalAlignment(vertical);
		Font font = workbook.createFont();
		font.setBold(bold);
		if (fontSize != null) {
			font.setFontHeightInPoints(fontSize.shortValue());
		}
		style.setFont(font);
		return style;
	}

	/**
	 * Switches where later rows go; rowIndex is not reset, so the new sheet continues at the
	 * current row index.
	 */
	protected void createAndSetCurrentSheet(String name) {
		sheet = workbook.createSheet(name);
	}

	private SXSSFSheet createSheetIfAbsent() {
		if (sheet == null) {
			createAndSetCurrentSheet("Лист 1");
		}
		return sheet;
	}

	public void addHeader(List<String> headers) {
		addHeader(headers, true);
	}

	/**
	 * @param styled the captions are bold, centred, wrapped and bordered; otherwise plain text
	 */
	public void addHeader(List<String> headers, boolean styled) {
		SXSSFRow row = createSheetIfAbsent().createRow(rowIndex++);
		for (int i = 0; i < headers.size(); i++) {
			SXSSFCell cell = row.createCell(i);
			cell.setCellStyle(styled ? headerStyle : textStyle);
			cell.setCellValue(headers.get(i));
		}
		// Keeps the widest header seen: headers of 5 and then 3 captions leave columnCount at 5.
		columnCount = Math.max(columnCount, headers.size());
	}

	/**
	 * A caption (columns 0 to 2) and its value (columns 3 to the last one) on a row of their own.
	 */
	protected void addHeaderRow(CellStyle style, String caption, String value) {
		// At least column 3, so the value cell exists even before any header; with 8 header
		// columns the value spans columns 3 to 7.
		int last = Math.max(columnCount - 1, 3);
		SXSSFRow row = createSheetIfAbsent().createRow(rowIndex);
		sheet.addMergedRegionUnsafe(new CellRangeAddress(rowIndex, rowIndex, 0, 2));
		sheet.addMergedRegionUnsafe(new CellRangeAddress(rowIndex, rowIndex, 3, last));
		rowIndex++;
		SXSSFCell cell = row.createCell(0);
		cell.setCellStyle(style);
		cell.setCellValue(caption);
		cell = row.createCell(3);
		cell.setCellStyle(style);
		cell.setCellValue(value);
	}

	/**
	 * A note on the header cell of the column.
	 */
	protected void createCellComment(int column, String text) {
		ClientAnchor anchor = workbook.getCreationHelper().createClientAnchor();
		anchor.setCol1(column);
		anchor.setCol2(column + 3);
		anchor.setRow1(0);
		anchor.setRow2(4);
		Comment comment = createSheetIfAbsent().createDrawingPatriarch().createCellComment(anchor);
		comment.setString(workbook.getCreationHelper().createRichTextString(text));
		// Attaches to row 0 when addHeader already made it; otherwise that row and cell are
		// created here.
		SXSSFRow header = sheet.getRow(0) != null ? sheet.getRow(0) : sheet.createRow(0);
		(header.getCell(column) != null ? header.getCell(column) : header.createCell(column)).setCellComment(comment);
	}

	/**
	 * One record: a cell per value, empty for null.
	 */
	public void addRow(Object... values) {
		SXSSFRow row = createSheetIfAbsent().createRow(rowIndex++);
		for (int i = 0; i < values.length; i++) {
			SXSSFCell cell = row.createCell(i);
			Object value = values[i];
			// Integer types take the whole-number style unless the column has its own, and are
			// stored as doubles like every Excel number.
			if (value instanceof Long || value instanceof Integer || value instanceof Short) {
				cell.setCellStyle(columnStyles.getOrDefault(i, longStyle));
				cell.setCellValue(((Number) value).doubleValue());
			} else if (value instanceof Number) {
				// Any other Number, such as Double, Float, Byte or BigDecimal, takes the
				// two-decimal style or the column's own.
				cell.setCellStyle(columnStyles.getOrDefault(i, doubleStyle));
				cell.setCellValue(value instanceof BigDecimal ? ((BigDecimal) value).doubleValue() : ((Number) value).doubleValue());
			} else if (value instanceof Date || value instanceof LocalDate || value instanceof LocalDateTime) {
				cell.setCellStyle(dateStyle);
				if (value instanceof Date) {
					cell.setCellValue((Date) value);
				} else if (value instanceof LocalDate) {
					cell.setCellValue((LocalDate) value);
				} else {
					cell.setCellValue((LocalDateTime) value);
				}
			} else if (value instanceof Boolean) {
				cell.setCellStyle(textStyle);
				cell.setCellValue((Boolean) value);
			} else {
				// Strings and other objects are written through toString; null still gets a styled
				// empty cell, so its border is drawn. Example: addRow(5L, 2.5, null, "x") gives 5,
				// 2.50, an empty bordered cell and x.
				cell.setCellStyle(textStyle);
				if (value != null) {
					cell.setCellValue(value.toString());
				}
			}
		}
		// Counted even when values is empty, which adds a blank row.
		recordCount++;
	}

	public int getRecordCount() {
		return recordCount;
	}

	/** The number (from 1) the next added record gets. */
	public int nextRecordIndex() {
		return recordCount + 1;
	}

	/**
	 * Writes the document as dir/fileName (the folder is created when absent).
	 */
	public Path store(Path dir, String fileName) throws IOException {
		Files.createDirectories(dir);
		Path file = dir.resolve(fileName);
		try (OutputStream out = Files.newOutputStream(file)) {
			workbook.write(out);
		} finally {
			// Removes the temporary row files even when the write throws.
			workbook.dispose();
		}
		return file;
	}
}
