package ru.vallera.viki.factory.data.entities;

import java.util.Collections;
import java.util.Map;

/**
 * A device as the factory server knows it: its product, serial number, recorded parameters and
 * the production steps it has passed.
 */
public class ProducedDevice {
	private Product product;
	private String serialNumber;
	private Map<FieldID, Object> fields = Collections.emptyMap();
	private Map<StepID, String> steps = Collections.emptyMap();

	public Product getProduct() {
		return product;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public Map<FieldID, Object> getFields() {
		return fields;
	}

	public Map<StepID, String> getSteps() {
		return steps;
	}
}
