package ru.vallera.viki.executors;

import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A value that readers wait for until it is first set; later sets replace it.
 */
public class VikiValueAwaiter<T> {

	private static final Logger log = LoggerFactory.getLogger(VikiValueAwaiter.class);

	private final Consumer<Exception> onError;
	private final String name;
	private final CountDownLatch latch = new CountDownLatch(1);
	private volatile T value;

	public VikiValueAwaiter(String name) {
		this(e -> log.warn("Waiting for {} failed", name, e), name);
	}

	/** @param onError gets what breaks a wait (an interrupt) */
	public VikiValueAwaiter(Consumer<Exception> onError, String name) {
		this.onError = onError;
		this.name = name;
	}

	public VikiValueAwaiter(String name, T value) {
		this(name);
		set(value);
	}

	public void set(T value) {
		this.value = value;
		latch.countDown();
	}

	/** Releases the waiters without a value. */
	public void countDown() {
		latch.countDown();
	}

	public boolean containsValue() {
		return latch.getCount() == 0;
	}

	/** Blocks until set; an interrupt gives the value as it is. */
	public T waitFor() {
		try {
			latch.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			onError.accept(e);
		}
		return value;
	}

	/** @return the value, or null when not set within the timeout */
	public T waitFor(long timeout, TimeUnit unit) {
		try {
			if (!latch.await(timeout, unit)) {
				log.warn("No {} in {} {}", name, timeout, unit);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			onError.accept(e);
		}
		return value;
	}

	public Optional<T> waitForOptional() {
		return Optional.ofNullable(waitFor());
	}

	/** Hands the value to the consumer in another thread once it is set. */
	public void asyncAwait(Consumer<T> consumer) {
		CoreExecutor.runAsync(() -> consumer.accept(waitFor()), "await " + name);
	}
}
