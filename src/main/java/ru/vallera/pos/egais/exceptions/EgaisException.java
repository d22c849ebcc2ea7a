package ru.vallera.pos.egais.exceptions;

/**
 * A failure of an EGAIS operation: the UTM refused a document or could not be reached, or a document
 * could not be built or read. Unchecked: the DAOs throw it from methods that declare nothing.
 */
public class EgaisException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public EgaisException(String message) {
		super(message);
	}

	public EgaisException(Throwable cause) {
		super(cause);
	}

	public EgaisException(String message, Throwable cause) {
		super(message, cause);
	}
}
