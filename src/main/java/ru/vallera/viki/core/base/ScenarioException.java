package ru.vallera.viki.core.base;

/**
 * Unchecked error of a scenario run. Other throwables are wrapped into it on their way through
 * ScenarioExecutionManager.
 */
public class ScenarioException extends RuntimeException {

	public ScenarioException(String message) {
		super(message);
	}

	public ScenarioException(Throwable cause) {
		super(cause);
	}

	public ScenarioException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * A ScenarioException is returned as it is; anything else becomes its cause.
	 */
	public static ScenarioException wrap(Throwable t) {
		return t instanceof ScenarioException ? (ScenarioException) t : new ScenarioException(t);
	}

	/**
	 * Strips the ScenarioException wrappers that carry a cause.
	 */
	public static Throwable unwrap(Throwable t) {
		while (t instanceof ScenarioException && t.getCause() != null) {
			t = t.getCause();
		}
		return t;
	}
}
