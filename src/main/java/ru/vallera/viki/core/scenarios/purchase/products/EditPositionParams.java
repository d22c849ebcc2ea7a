package ru.vallera.viki.core.scenarios.purchase.products;

/**
 * The purchase position to edit, and whether it may only be viewed.
 */
public class EditPositionParams {
	private Long id;
	private boolean readOnly;

	public Long getId() {
		return id;
	}

	public EditPositionParams setId(Long id) {
		this.id = id;
		return this;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public EditPositionParams setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
		return this;
	}
}
