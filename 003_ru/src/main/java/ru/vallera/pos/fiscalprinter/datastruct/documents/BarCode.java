/*
 * A printable barcode row that adds symbology, module width, height, caption position and a
 * human-readable label to the encoded value held by Row. Both constructors default to Code39,
 * height 30, width 2 and a caption at the bottom. The DocumentNumber constructor encodes that
 * object's barcode but captions it with its readable label. Setters for width, height and type
 * return this for chaining.
 */
package ru.vallera.pos.fiscalprinter.datastruct.documents;

import ru.vallera.pos.check.DocumentNumber;

public class BarCode extends Row {
	private TextPosition textPosition;
	private long width;
	private long height;
	private BarCodeType type;
	private String barcodeLabel;

	public BarCode(String value) {
		super(value);
		setBarcodeLabel(value);
		type = BarCodeType.Code39;
		height = 30;
		width = 2;
		textPosition = TextPosition.BOTTOM_TEXT;
	}

	public BarCode(DocumentNumber documentNumberBarcode) {
		super(documentNumberBarcode.getBarcode());
		setBarcodeLabel(documentNumberBarcode.getReadableBarcodeLabel());
		type = BarCodeType.Code39;
		height = 30;
		width = 2;
		textPosition = TextPosition.BOTTOM_TEXT;
	}

	public long getWidth() {
		return width;
	}

	public BarCode setWidth(long width) {
		this.width = width;
		return this;
	}

	public long getHeight() {
		return height;
	}

	public BarCode setHeight(long height) {
		this.height = height;
		return this;
	}

	public BarCodeType getType() {
		return type;
	}

	public BarCode setType(BarCodeType type) {
		this.type = type;
		return this;
	}

	public TextPosition getTextPosition() {
		return textPosition;
	}

	public void setTextPosition(TextPosition textPosition) {
		this.textPosition = textPosition;
	}

	public String getBarcodeLabel() {
		return barcodeLabel;
	}

	public String getBarcodeLabelOrText() {
		// The String constructor sets the label equal to the value, so this fallback to the
		// encoded value applies only once the label has been set to null.
		return barcodeLabel != null ? barcodeLabel : getValue();
	}

	public void setBarcodeLabel(String barcodeLabel) {
		this.barcodeLabel = barcodeLabel;
	}
}
