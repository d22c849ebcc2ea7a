package ru.vallera.pos.catalog.service.start;

/**
 * A goods file (or record) that cannot be read; the message says what is wrong and where.
 */
public class CatalogParserException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CatalogParserException(String message) {
		super(message);
	}

	public CatalogParserException(String message, Throwable cause) {
		super(message, cause);
	}
}
