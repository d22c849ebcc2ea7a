package ru.vallera.viki.gwt.core.client.dto;

/**
 * Info of an update of the open document: its style.
 */
public class EgaisDocumentUpdateInfo extends Info {

	private String style;

	public String getStyle() {
		return style;
	}

	public EgaisDocumentUpdateInfo setStyle(String style) {
		this.style = style;
		return this;
	}
}
