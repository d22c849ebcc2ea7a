package ru.vallera.pos.user.exception;

/**
 * A user could not be stored or removed; the message is shown to the cashier.
 */
public class UserException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public UserException(String message, Throwable cause) {
		super(message, cause);
	}
}
