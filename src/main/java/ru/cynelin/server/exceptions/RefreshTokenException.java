package ru.cynelin.server.exceptions;

/**
 * The server refused the access token (HTTP 401): the token has to be requested again. A CRPTException,
 * so the CRPT helpers pass it on unwrapped to their token refresh.
 */
public class RefreshTokenException extends CRPTException {
	public RefreshTokenException(String message) {
		super(message, 401);
	}
}
