package ru.cynelin.utils.validators;

/**
 * UUID text in the 8-4-4-4-12 hex form.
 */
public class UUIDValidator {

	public static boolean validateApply(String value) {
		return value != null && value.matches("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
	}
}
