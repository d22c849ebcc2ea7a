package ru.vallera.viki.core.daemons;

/**
 * Background part of the program, created and started by DaemonManager once the UI is ready.
 */
public interface Daemon {

	/**
	 * Called right after the instance is created, before UI injection.
	 */
	default void init() {
	}

	/**
	 * Called once the UI is injected into every daemon.
	 */
	default void start() {
	}
}
