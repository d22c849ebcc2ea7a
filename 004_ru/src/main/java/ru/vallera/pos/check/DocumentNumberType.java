package ru.vallera.pos.check;

public enum DocumentNumberType {
	/**2 части, приведенные к Base36: первая часть - 6 разрядов: день десятилетия (4096), номер ККМ (256), номера документа (2048),
	 * точка, вторая часть - 3 разряда: номер смены*/
	BARCODE_BASE36_6_POINT_3,
	/**Только номер документа (умещается в 4 десятичных разряда)*/
	NUMBER_DOCUMENT_ONLY,
	/**Номер смены, затем точка, затем номер документа (каждый умещается в 4 десятичных разряда)*/
	NUMBER_SHIFT_AND_DOCUMENT,
	/**QR-код*/
	QR_CODE,

	FD,

	INVALID, UNKNOWN, NULL;

	/**
	 * FD counts as valid, but isBarcode excludes it and the plain number forms.
	 */
	public boolean isValid() {
		return this != UNKNOWN && this != INVALID && this != NULL;
	}
	/**
	 * isValidDocumentBarcode relies on this, so typed shift or document numbers are not treated as
	 * barcodes.
	 */
	public boolean isBarcode() {
		return this == BARCODE_BASE36_6_POINT_3 || this == QR_CODE;
	}
}
