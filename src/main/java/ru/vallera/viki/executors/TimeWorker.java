package ru.vallera.viki.executors;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * A periodic job of {@link TimeManager}: on each tick it runs its action in {@link CoreExecutor} once the interval
 * has passed since the last run ended, unless the previous run is still going or the condition says no.
 */
public class TimeWorker {

	private final BooleanSupplier condition;
	private final Class<?> invokeClass;
	private final Runnable action;
	private final AtomicBoolean running = new AtomicBoolean();
	private volatile Duration interval;
	private volatile long next;

	public TimeWorker(Duration interval, Class<?> invokeClass, Runnable action) {
		this(interval, () -> true, invokeClass, action, interval);
	}

	public TimeWorker(Duration interval, Class<?> invokeClass, Runnable action, Duration firstDelay) {
		this(interval, () -> true, invokeClass, action, firstDelay);
	}

	public TimeWorker(Duration interval, BooleanSupplier condition, Class<?> invokeClass, Runnable action) {
		this(interval, condition, invokeClass, action, interval);
	}

	/** @param firstDelay time from creation to the first run */
	public TimeWorker(Duration interval, BooleanSupplier condition, Class<?> invokeClass, Runnable action, Duration firstDelay) {
		this.interval = interval;
		this.condition = condition;
		this.invokeClass = invokeClass;
		this.action = action;
		this.next = System.nanoTime() + firstDelay.toNanos();
	}

	public void onSchedule() {
		if (System.nanoTime() - next >= 0 && condition.getAsBoolean() && running.compareAndSet(false, true)) {
			CoreExecutor.runAsync(() -> {
				try {
					action.run();
				} finally {
					next = System.nanoTime() + interval.toNanos();
					running.set(false);
				}
			}, invokeClass);
		}
	}

	/** The next tick runs the action. */
	public void expireNow() {
		next = System.nanoTime();
	}

	/** Sets a new interval, counted from now. */
	public void update(Duration interval) {
		this.interval = interval;
		next = System.nanoTime() + interval.toNanos();
	}

	public Duration getInterval() {
		return interval;
	}

	public Runnable getAction() {
		return action;
	}

	@Override
	public String toString() {
		return "TimeWorker[" + invokeClass.getSimpleName() + ", " + interval + ']';
	}
}
