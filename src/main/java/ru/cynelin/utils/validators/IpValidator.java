package ru.cynelin.utils.validators;

/**
 * IPv4 addresses.
 */
public class IpValidator {

	/** A non-blank valid IPv4 address (surrounding spaces allowed). */
	public static boolean validateNotBlank(String value) {
		return value != null && Validators.ip(value.trim());
	}
}
