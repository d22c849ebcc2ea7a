package ru.cynelin.server.exceptions;

/**
 * The server refused the access token (HTTP 401): the token has to be requested again.
 */
public class RefreshTokenException extends BaseServerException {
	public RefreshTokenException(String message) {
		super(message, 401);
	}
}
