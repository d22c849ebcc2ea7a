package ru.vallera.viki.core.scenarios.purchase.products.marked;

/**
 * The answer to a marking code check: the value of tag 2106 (negative when none) and the message
 * to show.
 */
public class ValidateMarkCodeResult {
	private final int tag_2106;
	private final String validationMessage;

	public ValidateMarkCodeResult(int tag_2106, String validationMessage) {
		this.tag_2106 = tag_2106;
		this.validationMessage = validationMessage;
	}

	public int getTag_2106() {
		return tag_2106;
	}

	public String getValidationMessage() {
		return validationMessage;
	}
}
