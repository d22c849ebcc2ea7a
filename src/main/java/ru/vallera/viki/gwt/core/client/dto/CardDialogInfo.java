package ru.vallera.viki.gwt.core.client.dto;

/**
 * Info of a card dialog: its header and an extra style.
 */
public class CardDialogInfo extends Info {

	private String header;
	private String additionalStyle;
	/**
	 * Line under the header (null: none).
	 */
	private String additionalHeader;

	public String getAdditionalHeader() {
		return additionalHeader;
	}

	public CardDialogInfo setAdditionalHeader(String additionalHeader) {
		this.additionalHeader = additionalHeader;
		return this;
	}

	public String getHeader() {
		return header;
	}

	public CardDialogInfo setHeader(String header) {
		this.header = header;
		return this;
	}

	public String getAdditionalStyle() {
		return additionalStyle;
	}

	public CardDialogInfo setAdditionalStyle(String additionalStyle) {
		this.additionalStyle = additionalStyle;
		return this;
	}
}
