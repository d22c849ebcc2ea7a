package ru.vallera.pos.fiscalprinter.datastruct.documents;

import java.io.Serializable;

/**
 * Banknotes of one value (kopecks) counted in a cash-in or cash-out.
 */
public class BankNote implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long value;
	private Long count;

	public Long getValue() {
		return value;
	}

	public void setValue(Long value) {
		this.value = value;
	}

	public Long getCount() {
		return count;
	}

	public void setCount(Long count) {
		this.count = count;
	}

}
