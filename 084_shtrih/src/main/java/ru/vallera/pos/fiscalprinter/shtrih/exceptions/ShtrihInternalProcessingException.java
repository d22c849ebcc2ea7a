/*
 * A ShtrihException subtype built from a message alone, adding no fields of its own.
 */
package ru.vallera.pos.fiscalprinter.shtrih.exceptions;

public class ShtrihInternalProcessingException extends ShtrihException {

	private static final long serialVersionUID = 1L;
	
	public ShtrihInternalProcessingException(String message) {
		super(message);
	}
	
}
