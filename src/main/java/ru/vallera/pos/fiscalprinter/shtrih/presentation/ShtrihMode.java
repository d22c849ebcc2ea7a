package ru.vallera.pos.fiscalprinter.shtrih.presentation;

/**
 * Mode of a Shtrih device (low nibble of the mode byte of its state).
 */
public enum ShtrihMode {
	DATA_OUTPUT(1),
	SHIFT_OPEN(2),
	SHIFT_OPEN_24H_OVER(3),
	SHIFT_CLOSED(4),
	BLOCKED_BY_WRONG_PASSWORD(5),
	WAITING_DATE_CONFIRMATION(6),
	DECIMAL_POINT_CHANGE(7),
	DOCUMENT_OPEN(8),
	TECHNOLOGICAL_RESET(9),
	TEST_RUN(10),
	FULL_FISCAL_REPORT(11),
	EKLZ_REPORT(12),
	FISCAL_SLIP(13),
	SLIP_PRINTING(14),
	FISCAL_SLIP_READY(15);

	private final int code;

	ShtrihMode(int code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return name() + "(" + code + ")";
	}
}
