package ru.vallera.pos.scales.exception;

/**
 * No connection with the scales.
 */
public class ScalesConnectionException extends ScalesException {

	private static final long serialVersionUID = 1L;

	public ScalesConnectionException(String message) {
		super(message);
	}
}
