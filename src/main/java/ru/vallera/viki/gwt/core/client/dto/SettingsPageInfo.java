package ru.vallera.viki.gwt.core.client.dto;

/**
 * Info of a settings page: its title, description and additional description, the hint text and
 * picture shown when it has nothing to list, and an extra style.
 */
public class SettingsPageInfo extends TextInfo {

	private String title;
	private String description;
	private String additionalDescription;
	// The page passes it to its wrapper as a style name: none is "", not null.
	private String additionalStyle = "";
	private DialogImage hintImage;

	public SettingsPageInfo() {
	}

	public SettingsPageInfo(String text) {
		super(text);
	}

	public String getAdditionalStyle() {
		return additionalStyle;
	}

	public SettingsPageInfo setAdditionalStyle(String additionalStyle) {
		this.additionalStyle = additionalStyle;
		return this;
	}

	public DialogImage getHintImage() {
		return hintImage;
	}

	public SettingsPageInfo setHintImage(DialogImage hintImage) {
		this.hintImage = hintImage;
		return this;
	}

	public String getTitle() {
		return title;
	}

	public SettingsPageInfo setTitle(String title) {
		this.title = title;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public SettingsPageInfo setDescription(String description) {
		this.description = description;
		return this;
	}

	public String getAdditionalDescription() {
		return additionalDescription;
	}

	public SettingsPageInfo setAdditionalDescription(String additionalDescription) {
		this.additionalDescription = additionalDescription;
		return this;
	}
}
