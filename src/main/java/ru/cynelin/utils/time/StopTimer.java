package ru.cynelin.utils.time;

import java.time.Duration;

/**
 * Measures the time since its creation or last restart.
 */
public class StopTimer {

	private long start = System.nanoTime();

	public void restart() {
		start = System.nanoTime();
	}

	public Duration getElapsed() {
		return Duration.ofNanos(System.nanoTime() - start);
	}

	/** Elapsed time as "1 234 ms". */
	public String getElapsedTimeAsString() {
		return getElapsed().toMillis() + " ms";
	}

	public String getElapsedTimeAsStringAndRestart() {
		String ret = getElapsedTimeAsString();
		restart();
		return ret;
	}
}
