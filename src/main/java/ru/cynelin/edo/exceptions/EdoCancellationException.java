package ru.cynelin.edo.exceptions;

import ru.cynelin.edo.EdoException;

/**
 * The user cancelled loading the EDO documents.
 */
public class EdoCancellationException extends EdoException {

	private static final long serialVersionUID = 1L;
}
