package ru.vallera.viki.gwt.core.client.dto;

/**
 * Info of a dialog with a list of items to choose from: its header.
 */
public class SelectBoxInfo extends Info {

	private String header;

	public SelectBoxInfo() {
	}

	public SelectBoxInfo(String header) {
		this.header = header;
	}

	public String getHeader() {
		return header;
	}

	public SelectBoxInfo setHeader(String header) {
		this.header = header;
		return this;
	}
}
