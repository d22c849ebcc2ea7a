package ru.cynelin.utils.concurrent.executors;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one task in its own thread each time it is hooked; hooks that come while the task runs make one more run.
 * A failed run is repeated when repeatOnError is set, after the period when sleepOnError is set.
 */
public class ScheduledHookExecutor<T> {

	private static final Logger log = LoggerFactory.getLogger(ScheduledHookExecutor.class);

	private final Duration period;
	private final Semaphore hooks = new Semaphore(0);
	private boolean hookOnStart;
	private boolean repeatOnError;
	private boolean sleepOnError;

	public ScheduledHookExecutor(Duration period) {
		this.period = period;
	}

	public ScheduledHookExecutor<T> hookOnStart(boolean hookOnStart) {
		this.hookOnStart = hookOnStart;
		return this;
	}

	public ScheduledHookExecutor<T> repeatOnError(boolean repeatOnError) {
		this.repeatOnError = repeatOnError;
		return this;
	}

	public ScheduledHookExecutor<T> sleepOnError(boolean sleepOnError) {
		this.sleepOnError = sleepOnError;
		return this;
	}

	public void hook() {
		if (hooks.availablePermits() == 0) {
			hooks.release();
		}
	}

	public void execute(Callable<T> task) {
		if (hookOnStart) {
			hook();
		}
		Thread thread = new Thread(() -> {
			try {
				while (true) {
					hooks.acquire();
					hooks.drainPermits();
					try {
						task.call();
					} catch (Exception e) {
						log.warn("Task failed", e);
						if (repeatOnError) {
							if (sleepOnError) {
								TimeUnit.MILLISECONDS.sleep(period.toMillis());
							}
							hook();
						}
					}
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}, "ScheduledHookExecutor");
		thread.setDaemon(true);
		thread.start();
	}
}
