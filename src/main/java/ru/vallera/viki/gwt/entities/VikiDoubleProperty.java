/*
 * Property holding a Double, possibly null; of is shorthand for the constructor.
 */
package ru.vallera.viki.gwt.entities;

/**
 * Double property.
 */
public class VikiDoubleProperty extends VikiProperty<Double> {

	public VikiDoubleProperty(Double value) {
		super(value);
	}

	public static VikiDoubleProperty of(Double value) {
		return new VikiDoubleProperty(value);
	}
}
