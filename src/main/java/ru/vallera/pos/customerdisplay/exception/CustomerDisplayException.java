package ru.vallera.pos.customerdisplay.exception;

/**
 * Error of the customer display module.
 */
public class CustomerDisplayException extends Exception {

	private static final long serialVersionUID = 1L;

	public CustomerDisplayException(String message) {
		super(message);
	}
}
