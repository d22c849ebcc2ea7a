package ru.vallera.viki.gwt.core.client.dto;

/**
 * State of the shift screen: whether the shift is open, and the banner shown.
 */
public class ShiftInfo extends Info {

	private boolean shiftOpened;
	private ShiftBannerInfo shiftBannerInfo;

	public boolean isShiftOpened() {
		return shiftOpened;
	}

	public ShiftInfo setShiftOpened(boolean shiftOpened) {
		this.shiftOpened = shiftOpened;
		return this;
	}

	public ShiftBannerInfo getShiftBannerInfo() {
		return shiftBannerInfo;
	}

	public ShiftInfo setShiftBannerInfo(ShiftBannerInfo shiftBannerInfo) {
		this.shiftBannerInfo = shiftBannerInfo;
		return this;
	}
}
