/*
 * Server error for a non-success HTTP response, with the message taken from HttpStatus when none
 * is given.
 */
package ru.cynelin.start.server.exception;

import org.apache.commons.lang3.StringUtils;

import ru.cynelin.server.exceptions.BaseServerException;

public class ServerUnsuccessfulResponseException extends BaseServerException {

	private static final long serialVersionUID = 7466674613080867491L;

	public ServerUnsuccessfulResponseException(int code) {
		// For a code with no registered phrase, such as 418, the message is null.
		super(HttpStatus.getStatusText(code), code);
	}

	public ServerUnsuccessfulResponseException(String message, int code) {
		// A null, empty or whitespace-only message is replaced by the status text, so passing ""
		// with 404 gives "Страница не найдена".
		super(StringUtils.defaultIfBlank(message, HttpStatus.getStatusText(code)), code);
	}

}
