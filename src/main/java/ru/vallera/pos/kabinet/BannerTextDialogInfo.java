package ru.vallera.pos.kabinet;

/**
 * Header and text of the dialog a modified banner opens.
 */
public class BannerTextDialogInfo {

	private String header;
	private String text;

	public String getHeader() {
		return header;
	}

	public BannerTextDialogInfo setHeader(String header) {
		this.header = header;
		return this;
	}

	public String getText() {
		return text;
	}

	public BannerTextDialogInfo setText(String text) {
		this.text = text;
		return this;
	}
}
