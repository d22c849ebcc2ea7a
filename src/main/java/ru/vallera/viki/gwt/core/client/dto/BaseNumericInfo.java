package ru.vallera.viki.gwt.core.client.dto;

/**
 * Info of a dialog with a number typed on the numpad: captions above and below the number, the
 * text under the top caption, and whether the delimiter (fraction) key works.
 */
public class BaseNumericInfo extends TextInfo {

	private String topCaption;
	private String topDescription;
	private String bottomCaption;
	private boolean delimiterEnabled = true;

	public String getTopCaption() {
		return topCaption;
	}

	public BaseNumericInfo setTopCaption(String topCaption) {
		this.topCaption = topCaption;
		return this;
	}

	public String getTopDescription() {
		return topDescription;
	}

	public BaseNumericInfo setTopDescription(String topDescription) {
		this.topDescription = topDescription;
		return this;
	}

	public String getBottomCaption() {
		return bottomCaption;
	}

	public BaseNumericInfo setBottomCaption(String bottomCaption) {
		this.bottomCaption = bottomCaption;
		return this;
	}

	public boolean isDelimiterEnabled() {
		return delimiterEnabled;
	}

	public BaseNumericInfo setDelimiterEnabled(boolean delimiterEnabled) {
		this.delimiterEnabled = delimiterEnabled;
		return this;
	}

	@Override
	public String toString() {
		return "BaseNumericInfo{topCaption='" + topCaption + "', topDescription='" + topDescription + "', bottomCaption='" + bottomCaption + "'}";
	}
}
