package ru.vallera.pos.egais.exceptions;

/**
 * An EGAIS document could not be built, written or read.
 */
public class EgaisParsingException extends EgaisException {

	private static final long serialVersionUID = 1L;

	public EgaisParsingException(Throwable cause) {
		super(cause);
	}
}
