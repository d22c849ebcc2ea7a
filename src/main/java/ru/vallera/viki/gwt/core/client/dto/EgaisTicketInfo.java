package ru.vallera.viki.gwt.core.client.dto;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * The note of a document's receipts (tickets): its text and whether it is an alert.
 */
public class EgaisTicketInfo implements IsSerializable {

	private String text;
	private boolean alert;

	public EgaisTicketInfo() {
	}

	public EgaisTicketInfo(String text) {
		this(text, false);
	}

	public EgaisTicketInfo(String text, boolean alert) {
		this.text = text;
		this.alert = alert;
	}

	public String getText() {
		return text;
	}

	public boolean isAlert() {
		return alert;
	}
}
