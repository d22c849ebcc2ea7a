package ru.vallera.pos.exception;

/**
 * A downloaded file whose MD5 is wrong or can't be computed.
 */
public class CheckMD5Exception extends Exception {

	public CheckMD5Exception(String message) {
		super(message);
	}

	public CheckMD5Exception(String message, Throwable cause) {
		super(message, cause);
	}
}
