package ru.cynelin.server.exceptions;

/**
 * The short (permissive access) token could not be signed: the cashier decides how to go on.
 */
public class NeedShortTokenException extends CRPTException {
	public NeedShortTokenException() {
		super("Требуется короткий токен");
	}
}
