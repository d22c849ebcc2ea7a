/*
 * Describes a banner shown for a shift: a BannerType and a description, optional extra text and
 * style, button colours and text, and an optional ImageContent. It implements GWT's IsSerializable
 * so it can travel over GWT RPC, and the no-argument constructor is there for that. Setters return
 * this for chaining, but type has no setter and is fixed at construction.
 */
package ru.vallera.viki.gwt.core.client.dto;

import com.google.gwt.user.client.rpc.IsSerializable;

public class ShiftBannerInfo implements IsSerializable {

	private BannerType type;
	private String description;
	private String additionalText;
	private String additionalStyle;
	private String buttonColor;
	private String buttonText;
	private String buttonTextColor;
	private ImageContent imageContent;

	/**
	 * Used by GWT RPC serialization; leaves type and description null.
	 */
	public ShiftBannerInfo() {
	}

	/**
	 * Sets type, which has no setter, together with description; the other fields come through
	 * chained setters.
	 */
	public ShiftBannerInfo(BannerType type, String description) {
		this.type = type;
		this.description = description;
	}

	public BannerType getType() {
		return type;
	}

	public String getAdditionalText() {
		return additionalText;
	}

	public ShiftBannerInfo setAdditionalText(String additionalText) {
		this.additionalText = additionalText;
		return this;
	}

	/**
	 * Prints only the type's name and leaves out the texts, colours and image.
	 */
	@Override
	public String toString() {
		return "ShiftBannerInfo{" +
				"type=" + type.name() +
				'}';
	}

	public ShiftBannerInfo setAdditionalStyle(String additionalStyle) {
		this.additionalStyle = additionalStyle;
		return this;
	}

	public String getAdditionalStyle() {
		return additionalStyle;
	}

	public String getDescription() {
		return description;
	}

	public ShiftBannerInfo setDescription(String description) {
		this.description = description;
		return this;
	}

	public String getButtonText() {
		return buttonText;
	}

	public ShiftBannerInfo setButtonText(String buttonText) {
		this.buttonText = buttonText;
		return this;
	}

	public ImageContent getImageContent() {
		return imageContent;
	}

	public ShiftBannerInfo setImageContent(ImageContent imageContent) {
		this.imageContent = imageContent;
		return this;
	}

	public String getButtonColor() {
		return buttonColor;
	}

	public ShiftBannerInfo setButtonColor(String buttonColor) {
		this.buttonColor = buttonColor;
		return this;
	}

	public String getButtonTextColor() {
		return buttonTextColor;
	}

	public ShiftBannerInfo setButtonTextColor(String buttonTextColor) {
		this.buttonTextColor = buttonTextColor;
		return this;
	}
}
