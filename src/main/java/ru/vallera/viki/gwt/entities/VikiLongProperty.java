/*
 * Property holding a Long, possibly null; of wraps the constructor.
 */
package ru.vallera.viki.gwt.entities;

/**
 * Long property.
 */
public class VikiLongProperty extends VikiProperty<Long> {

	public VikiLongProperty(Long value) {
		super(value);
	}

	public static VikiLongProperty of(Long value) {
		return new VikiLongProperty(value);
	}
}
