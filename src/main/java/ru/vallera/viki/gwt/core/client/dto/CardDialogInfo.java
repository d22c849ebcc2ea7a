package ru.vallera.viki.gwt.core.client.dto;

/**
 * Info of a card dialog: its header and an extra style.
 */
public class CardDialogInfo extends Info {

	private String header;
	private String additionalStyle;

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
