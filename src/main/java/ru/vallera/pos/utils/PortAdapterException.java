package ru.vallera.pos.utils;

/**
 * A port could not be opened or used.
 */
public class PortAdapterException extends Exception {

	private static final long serialVersionUID = 1L;

	public PortAdapterException(String message) {
		super(message);
	}

	public PortAdapterException(String message, Throwable cause) {
		super(message, cause);
	}
}
