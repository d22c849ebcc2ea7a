package ru.vallera.viki.gwt.entities;

/**
 * String property.
 */
public class VikiStringProperty extends VikiProperty<String> {

	public VikiStringProperty(String value) {
		super(value);
	}

	public static VikiStringProperty of(String value) {
		return new VikiStringProperty(value);
	}

	/**
	 * No value (null): the page draws nothing for it, e.g. no additional style, no hint.
	 */
	public static VikiStringProperty empty() {
		return new VikiStringProperty(null);
	}
}
