package ru.vallera.pos.scales.exception;

/**
 * The scales answered with an error of their own (overload, negative weight...): they are still
 * connected.
 */
public class ScalesErrorException extends ScalesException {

	private static final long serialVersionUID = 1L;

	public ScalesErrorException(String message) {
		super(message);
	}
}
