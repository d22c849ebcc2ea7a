package ru.cynelin.utils.validators;

/**
 * INN by its check digits: 10 digits for a company, 12 for an individual.
 */
public class InnValidator {

	private static final int[] W10 = {2, 4, 10, 3, 5, 9, 4, 6, 8};
	private static final int[] W11 = {7, 2, 4, 10, 3, 5, 9, 4, 6, 8};
	private static final int[] W12 = {3, 7, 2, 4, 10, 3, 5, 9, 4, 6, 8};

	public static boolean validate(String inn) {
		return validateCompany(inn) || validateIndividual(inn);
	}

	public static boolean validateCompany(String inn) {
		return inn != null && inn.matches("\\d{10}") && check(inn, W10);
	}

	public static boolean validateIndividual(String inn) {
		return inn != null && inn.matches("\\d{12}") && check(inn, W11) && check(inn, W12);
	}

	/** The digit after the weighted ones equals their sum mod 11 mod 10. */
	private static boolean check(String inn, int[] weights) {
		int sum = 0;
		for (int i = 0; i < weights.length; i++) {
			sum += weights[i] * (inn.charAt(i) - '0');
		}
		return sum % 11 % 10 == inn.charAt(weights.length) - '0';
	}
}
