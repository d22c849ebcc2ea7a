package ru.vallera.viki.touch.scenarios.loader.first.factory;

/**
 * A factory test step failed. A repeatable failure lets the operator run the step again.
 */
public class FactoryStepException extends RuntimeException {

	private final boolean repeatable;

	public FactoryStepException(String message) {
		this(message, true);
	}

	public FactoryStepException(String message, boolean repeatable) {
		super(message);
		this.repeatable = repeatable;
	}

	public FactoryStepException(String message, Throwable cause) {
		super(message, cause);
		this.repeatable = true;
	}

	public boolean isRepeatable() {
		return repeatable;
	}
}
