package ru.cynelin.edo.exceptions;

import ru.cynelin.edo.EdoException;

/**
 * The document changed on the operator's side: the documents must be reloaded first.
 */
public class EdoNeedRefreshException extends EdoException {

	private static final long serialVersionUID = 1L;
}
