/*
 * Accepts a barcode only when it is non-null, has exactly the given length and is all digits, and
 * its last digit equals the check digit BarcodeUtils computes from the other digits.
 */
package ru.cynelin.utils.validators;

import org.apache.commons.lang3.StringUtils;

import ru.cynelin.utils.barcodes.BarcodeUtils;

/**
 * EAN/UPC barcodes: the length and the check digit.
 */
public class BarcodeValidator {

	public static boolean validate(String barcode, int length) {
		return barcode != null && barcode.length() == length && StringUtils.isNumeric(barcode)
				&& BarcodeUtils.calcEANCheckSum(barcode.substring(0, length - 1), length) == barcode.charAt(length - 1) - '0';
	}
}
