package ru.vallera.viki.factory.data.entities;

/**
 * A parameter a product requires at a production step.
 */
public class FieldType {
	private FieldID id;
}
