package ru.vallera.pos.exception;

import ru.vallera.pos.catalog.limits.AlcoholLimitEntity;

/**
 * A sale refused by a sale limit (or the limits could not be read); getLimit is the limit hit, if known.
 */
public class ProductLimitException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final transient AlcoholLimitEntity limit;

	public ProductLimitException(String message) {
		this(message, null);
	}

	public ProductLimitException(String message, AlcoholLimitEntity limit) {
		super(message);
		this.limit = limit;
	}

	public ProductLimitException(Throwable cause) {
		super(cause);
		this.limit = null;
	}

	public AlcoholLimitEntity getLimit() {
		return limit;
	}
}
