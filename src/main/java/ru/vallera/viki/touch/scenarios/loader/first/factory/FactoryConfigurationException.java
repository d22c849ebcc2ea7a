package ru.vallera.viki.touch.scenarios.loader.first.factory;

/**
 * The factory server refused a request or could not be reached; only the latter is worth a retry.
 */
public class FactoryConfigurationException extends FactoryStepException {

	public FactoryConfigurationException(String message, boolean repeatable) {
		super(message, repeatable);
	}
}
