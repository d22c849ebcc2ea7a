package ru.vallera.viki.core.base;

/**
 * A scenario was asked to start while it is already running.
 */
public class ScenarioTwiceException extends ScenarioException {

	public ScenarioTwiceException(String message) {
		super(message);
	}
}
