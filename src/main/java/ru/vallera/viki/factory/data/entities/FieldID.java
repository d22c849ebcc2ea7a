package ru.vallera.viki.factory.data.entities;

/**
 * Device parameters the factory server asks for and records.
 */
public enum FieldID {
	ORIGINAL_DEVICE_NUMBER,
	DEVICE_UUID,
	EKLZ_REG_NUMBER,
	FN_REG_NUMBER,
	FN_FACT_NUMBER
}
