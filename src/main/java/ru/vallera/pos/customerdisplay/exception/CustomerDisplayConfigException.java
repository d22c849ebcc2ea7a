package ru.vallera.pos.customerdisplay.exception;

/**
 * The customer display module is configured wrongly.
 */
public class CustomerDisplayConfigException extends CustomerDisplayException {

	private static final long serialVersionUID = 1L;

	public CustomerDisplayConfigException(String message) {
		super(message);
	}
}
