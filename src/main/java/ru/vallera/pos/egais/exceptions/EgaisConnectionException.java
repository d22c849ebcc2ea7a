package ru.vallera.pos.egais.exceptions;

/**
 * The UTM (the EGAIS transport module) does not answer.
 */
public class EgaisConnectionException extends EgaisException {

	private static final long serialVersionUID = 1L;

	public EgaisConnectionException(String message) {
		super(message);
	}

	public EgaisConnectionException(Throwable cause) {
		super(cause);
	}
}
