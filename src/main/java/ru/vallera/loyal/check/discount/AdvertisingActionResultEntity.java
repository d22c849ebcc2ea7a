package ru.vallera.loyal.check.discount;

import java.io.Serializable;

/**
 * A result of an advertising action other than a discount.
 */
public class AdvertisingActionResultEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	private String advertisingActionGUID;

	public String getAdvertisingActionGUID() {
		return advertisingActionGUID;
	}

	public void setAdvertisingActionGUID(String advertisingActionGUID) {
		this.advertisingActionGUID = advertisingActionGUID;
	}
}
