package ru.vallera.pos.datasource.jdbc.model;

/**
 * The @DiscriminatorValue of a mapped subclass and the parent's field of the @DiscriminatorColumn.
 */
public class DiscriminatorDescriptor {
	private final FieldDescriptor field;
	private final String value;

	DiscriminatorDescriptor(FieldDescriptor field, String value) {
		this.field = field;
		this.value = value;
	}

	/**
	 * Sets the discriminator of an entity that has none yet.
	 */
	public void checkAndFill(Object entity) {
		if (field != null && value != null && field.getValue(entity) == null) {
			field.setValue(entity, value);
		}
	}
}
