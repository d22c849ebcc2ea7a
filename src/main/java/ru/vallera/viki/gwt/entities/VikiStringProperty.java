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

	public static VikiStringProperty empty() {
		return new VikiStringProperty("");
	}
}
