/*
 * Describes a simple dialog: an image, an optional ImageContent, a style, a caption, a
 * description, some information, an optional amount and optional checkbox text. It extends Info.
 * The four text-and-amount setters also record the position of each call, so a view can lay the
 * parts out in the order the builder set them.
 */
package ru.vallera.viki.gwt.core.client.dto;

public class SimpleDialogInfo extends Info {

	/**
	 * Starts as BAD, and style starts as ALERT, so a dialog built without setImage or setStyle
	 * uses those values.
	 */
	private DialogImage image = DialogImage.BAD;
	private ImageContent imageContent;
	private String description;
	private String caption;
	private DialogStyle style = DialogStyle.ALERT;
	private Long amount;
	private String information;
	private int descriptionOrder;
	private int captionOrder;
	private int informationOrder;
	private int amountOrder;
	/**
	 * Shared by the four order fields. Each of setAmount, setCaption, setDescription and
	 * setInformation takes its current value and then raises it by one.
	 */
	private int orderCounter;
	private String checkBoxText = null;

	public SimpleDialogInfo setImage(DialogImage image) {
		this.image = image;
		return this;
	}

	public DialogStyle getStyle() {
		return style;
	}

	public SimpleDialogInfo setStyle(DialogStyle style) {
		this.style = style;
		return this;
	}

	public DialogImage getImage() {
		return image;
	}

	public String getDescription() {
		return description;
	}

	public String getCaption() {
		return caption;
	}

	/**
	 * For example, calling setCaption and then setAmount gives captionOrder 0 and amountOrder 1. A
	 * field that is never set keeps order 0, the same as the first field set, and calling a setter
	 * again moves its field after the others.
	 */
	public SimpleDialogInfo setAmount(long amount) {
		this.amountOrder = orderCounter++;
		this.amount = amount;
		return this;
	}

	public SimpleDialogInfo setCaption(String caption) {
		this.captionOrder = orderCounter++;
		this.caption = caption;
		return this;
	}

	public SimpleDialogInfo setDescription(String description) {
		this.descriptionOrder = orderCounter++;
		this.description = description;
		return this;
	}

	public SimpleDialogInfo setInformation(String information) {
		this.informationOrder = orderCounter++;
		this.information = information;
		return this;
	}

	public Long getAmount() {
		return amount;
	}

	public String getInformation() {
		return information;
	}

	public int getDescriptionOrder() {
		return descriptionOrder;
	}

	public int getCaptionOrder() {
		return captionOrder;
	}

	public int getInformationOrder() {
		return informationOrder;
	}

	public int getAmountOrder() {
		return amountOrder;
	}

	public ImageContent getImageContent() {
		return imageContent;
	}

	public SimpleDialogInfo setImageContent(ImageContent imageContent) {
		this.imageContent = imageContent;
		return this;
	}

	@Override
	public String toString() {
		return "SimpleDialogInfo{" +
				"image=" + image +
				(caption != null ?  ", caption='" + caption + '\'' : "") +
				(description != null ?  ", description='" + description + '\'' : "") +
				(information != null ?  ", information='" + information + '\'' : "") +
				(amount != null ?  ", amount=" + amount : "") +
				", style=" + style +
				'}';
	}

	public String getCheckBoxText() {
		return checkBoxText;
	}

	public SimpleDialogInfo setCheckBoxText(String checkBoxText) {
		this.checkBoxText = checkBoxText;
		return this;
	}
}
