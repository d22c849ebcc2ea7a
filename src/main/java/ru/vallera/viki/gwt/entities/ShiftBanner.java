package ru.vallera.viki.gwt.entities;

import ru.vallera.viki.gwt.core.client.dto.ShiftBannerInfo;

/**
 * Banner of the shift screen: what it shows and what its button does.
 */
public class ShiftBanner {

	private final Runnable action;
	private final ShiftBannerInfo info;
	/**
	 * 0 puts the banner before all others.
	 */
	private Integer priority;

	public ShiftBanner(Runnable action, ShiftBannerInfo info) {
		this.action = action;
		this.info = info;
	}

	public Runnable getAction() {
		return action;
	}

	public ShiftBannerInfo getInfo() {
		return info;
	}

	public Integer getPriority() {
		return priority;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}
}
