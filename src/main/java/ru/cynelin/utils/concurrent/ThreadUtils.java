package ru.cynelin.utils.concurrent;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Sleeping and polling helpers. An interrupt ends the wait and keeps the thread's interrupt flag.
 */
public class ThreadUtils {

	/** @return false when the sleep was interrupted */
	public static boolean sleep(long millis) {
		try {
			Thread.sleep(millis);
			return true;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	public static boolean sleep(Duration duration) {
		return sleep(duration.toMillis());
	}

	/**
	 * Polls the supplier every interval until it gives a non-null value or the timeout passes.
	 *
	 * @return the value, or null on timeout or interrupt
	 */
	public static <T> T waitObject(Supplier<T> supplier, Duration interval, Duration timeout) {
		long end = System.nanoTime() + timeout.toNanos();
		while (true) {
			T value = supplier.get();
			if (value != null || System.nanoTime() - end >= 0 || !sleep(interval)) {
				return value;
			}
		}
	}

	/**
	 * Waits until the condition holds, checking every interval for at most timeout.
	 *
	 * @return whether the condition was reached
	 */
	public static boolean waitWhile(BooleanSupplier condition, Duration interval, Duration timeout) {
		return waitObject(() -> condition.getAsBoolean() ? Boolean.TRUE : null, interval, timeout) != null;
	}

	/** As {@link #waitWhile}, but a condition not reached in time throws. */
	public static void waitWhileAndThrow(BooleanSupplier condition, Duration interval, Duration timeout) {
		if (!waitWhile(condition, interval, timeout)) {
			throw new IllegalStateException("Condition was not reached in " + timeout);
		}
	}

	/** A condition that may throw. */
	public interface Condition<E extends Exception> {
		boolean test() throws E;
	}

	/** An action that may throw. */
	public interface Action<E extends Exception> {
		void run() throws E;
	}

	/** Runs the action every interval while the condition holds; what either throws ends the loop. */
	public static <E extends Exception> void doWhile(Condition<E> condition, Duration interval, Action<E> action) throws E {
		while (condition.test()) {
			action.run();
			if (!sleep(interval)) {
				return;
			}
		}
	}
}
