package ru.vallera.pos.fiscalprinter.shtrih.presentation;

/**
 * Sub-mode of a Shtrih device: the state of its paper and of printing.
 */
public enum ShtrihSubState {
	PAPER_PRESENT(0),
	PASSIVE_PAPER_ABSENCE(1),
	ACTIVE_PAPER_ABSENCE(2),
	WAITING_PRINT_CONTINUE(3),
	LONG_REPORT_PRINTING(4),
	PRINTING(5);

	private final int code;

	ShtrihSubState(int code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return name() + "(" + code + ")";
	}
}
