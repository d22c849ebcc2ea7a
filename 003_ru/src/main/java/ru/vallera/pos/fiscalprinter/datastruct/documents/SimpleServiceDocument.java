/*
 * Builds a non-fiscal document as an ordered list of rows (text lines, barcodes and images), plus
 * a cashier and an optional fiscal document. The static factories put one barcode or image first
 * and append the given rows after it. updateDoc then sets the cashier, drops rows with no value
 * and frames the rest with empty text lines.
 */
package ru.vallera.pos.fiscalprinter.datastruct.documents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SimpleServiceDocument implements ServiceDocument {

	private List<Row> rows = new ArrayList<>();
	private Cashier cashier;
	private FiscalDocument document;


	public SimpleServiceDocument() {
	}

	public SimpleServiceDocument(List<String> strings) {
		addText(strings);
	}

	/**
	 * Makes a QR barcode of the given width and height 255; the label is printed below it only
	 * when it is not blank, otherwise no text is shown.
	 */
	public static SimpleServiceDocument getQrCodeDocument(String qrCode, int width, String label, List<Row> rows) {
		BarCode barcode = new BarCode(qrCode);
		barcode.setType(BarCodeType.QR);
		barcode.setWidth(width);
		barcode.setHeight(255L);
		barcode.setBarcodeLabel(label);
		barcode.setTextPosition(StringUtils.isNotBlank(label) ? TextPosition.BOTTOM_TEXT : TextPosition.NONE_TEXT);

		return getBarcodeDocument(barcode, rows);
	}

	/**
	 * A QR code with no label under it.
	 */
	public static SimpleServiceDocument getQrCodeDocument(String qrCode, int width, List<Row> rows) {
		return getQrCodeDocument(qrCode, width, null, rows);
	}

	public static SimpleServiceDocument getBarcodeDocument(BarCode barcode, List<Row> rows) {
		SimpleServiceDocument document = new SimpleServiceDocument();
		document.addBarcode(barcode);
		document.getRows().addAll(rows);
		return document;
	}

	public static ServiceDocument getImageDocument(Image image, List<Row> rows) {
		SimpleServiceDocument document = new SimpleServiceDocument();
		document.addImage(image);
		document.getRows().addAll(rows);
		return document;
	}

	/**
	 * Takes only the cashier from the given document; the document field stays null until
	 * setDocument is called.
	 */
	public SimpleServiceDocument(List<String> strings, FiscalDocument document) {
		this(strings);
		setCashier(document.getCashier());
	}

	public void addText(final String text) {
		if (text == null) return;
		rows.add(new Text(text));
	}

	public void addText(final Text text) {
		rows.add(text);
	}

	public void addText(final List<String> strings) {
		if (strings == null || strings.isEmpty()) return;
		for (String s : strings) {
			addText(s);
		}
	}

	/**
	 * Splits by a regular expression, not a literal string; String.split drops trailing empty
	 * parts, so a text ending in separators adds no empty rows at its end. A null separator adds
	 * the whole text as one row.
	 */
	public void addTextWithSplitting(String text, String splitBy) {
		if (text == null) return;
		if (splitBy == null) {
			addText(text);
			return;
		}

		addText(Arrays.asList(text.split(splitBy)));
	}

	/**
	 * A text of several lines, one row a line.
	 */
	public void addTextLines(String text) {
		addTextWithSplitting(text, "\\r?\\n");
	}

	public void addBarcode(BarCode barcode) {
		rows.add(barcode);
	}

	private void addImage(Image image) {
		rows.add(image);
	}

	/**
	 * After removing null-valued rows, adds an empty Text at the start and at the end unless those
	 * rows are already empty: rows [x, null] become [empty, x, empty].
	 */
	public void updateDoc(Cashier cashier) {
		setCashier(cashier);

		if (!rows.isEmpty()) {
			rows.removeIf(row -> row.getValue() == null);
		}

		// после удаления строк без значения список может оказаться пустым
		if (!rows.isEmpty()) {
			if (!rows.get(0).getValue().isEmpty()) {
				rows.add(0, new Text(""));
			}

			if (!rows.get(rows.size() - 1).getValue().isEmpty()) {
				rows.add(new Text(""));
			}
		}
	}

	public List<Row> getRows() {
		return rows;
	}

	public void setRows(List<Row> rows) {
		this.rows = rows;
	}

	public Cashier getCashier() {
		return cashier;
	}

	public void setCashier(Cashier cashier) {
		this.cashier = cashier;
	}

	public boolean isNotEmpty() {
		return rows != null && !rows.isEmpty() && rowsIsNotBlank(rows);
	}

	private boolean rowsIsNotBlank(List<Row> rows) {
		for (Row row : rows) {
			if (row.getValue() != null && row.getValue().trim().length() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns an empty string unless some row has non-blank text; otherwise every row value, null
	 * included, is followed by a newline.
	 */
	@Override
	public String toString() {
		if (!isNotEmpty()) return "";

		StringBuilder sb = new StringBuilder();
		for (Row row : rows) {
			sb.append(row.getValue()).append('\n');
		}
		return sb.toString();
	}

	public void setDocument(FiscalDocument document) {
		this.document = document;
	}

	public FiscalDocument getDocument() {
		return document;
	}
}
