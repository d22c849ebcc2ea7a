/*
 * Carries a caption, an int order and an ExtendedIconType on top of what Info holds, each with a
 * setter that returns this so calls chain.
 */
package ru.vallera.viki.gwt.core.client.dto.header;

import ru.vallera.viki.gwt.core.client.dto.ExtendedIconType;
import ru.vallera.viki.gwt.core.client.dto.Info;

public class HeaderToolInfo extends Info {

	private String caption;
	private int order;
	private ExtendedIconType icon;

	public HeaderToolInfo setOrder(int order) {
		this.order = order;
		return this;
	}

	public int getOrder() {
		return order;
	}

	public String getCaption() {
		return caption;
	}

	public HeaderToolInfo setCaption(String caption) {
		this.caption = caption;
		return this;
	}

	/**
	 * Prints only the icon; caption and order are left out.
	 */
	@Override
	public String toString() {
		return "HeaderToolInfo{" +
				"icon='" + icon + '\'' +
				'}';
	}

	public HeaderToolInfo setIcon(ExtendedIconType icon) {
		this.icon = icon;
		return this;
	}

	public ExtendedIconType getIcon() {
		return icon;
	}
}
