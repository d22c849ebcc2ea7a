package ru.vallera.pos.customerdisplay.exception;

/**
 * Error of a customer display device plugin (port, exchange).
 */
public class CustomerDisplayPluginException extends CustomerDisplayException {

	private static final long serialVersionUID = 1L;

	public CustomerDisplayPluginException(String message) {
		super(message);
	}
}
