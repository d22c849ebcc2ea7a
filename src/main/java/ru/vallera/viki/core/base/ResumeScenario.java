package ru.vallera.viki.core.base;

/**
 * A scenario that is told when a scenario started above it has finished and it is current again.
 */
public interface ResumeScenario {
	default void onResume() {
	}
}
