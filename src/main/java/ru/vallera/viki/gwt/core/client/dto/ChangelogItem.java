/*
 * Holds one changelog version: its number and date as plain strings, and its list of ChangelogInfo
 * parts, each a header with content lines.
 */
package ru.vallera.viki.gwt.core.client.dto;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.util.List;

/**
 * Changes of one version: its number, date and parts.
 */
public class ChangelogItem implements IsSerializable {

	private String number;
	/**
	 * Kept as text and never parsed here.
	 */
	private String date;
	private List<ChangelogInfo> info;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public List<ChangelogInfo> getInfo() {
		return info;
	}

	public void setInfo(List<ChangelogInfo> info) {
		this.info = info;
	}
}
