package ru.vallera.viki.gwt.core.client.dto;

/**
 * Info of a search box: the hint shown while it is empty.
 */
public class SearchInfo extends Info {

	private String placeHolder;

	public String getPlaceHolder() {
		return placeHolder;
	}

	public SearchInfo setPlaceHolder(String placeHolder) {
		this.placeHolder = placeHolder;
		return this;
	}
}
