package ru.vallera.viki.gwt.core.client.dto;

/**
 * Info of a card dialog: its header and an extra style.
 */
public class CardInputDialogInfo extends Info {

	private String header;
	private String additionalStyle;

	public String getHeader() {
		return header;
	}

	public CardInputDialogInfo setHeader(String header) {
		this.header = header;
		return this;
	}

	public String getAdditionalStyle() {
		return additionalStyle;
	}

	public CardInputDialogInfo setAdditionalStyle(String additionalStyle) {
		this.additionalStyle = additionalStyle;
		return this;
	}
}
