package ru.cynelin.utils.concurrent.executors;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * Executors whose threads are named after their owner, and executors that keep only the most recent waiting task.
 */
public class ExecutorUtils {

	/** Daemon threads named "name-N". */
	public static ThreadFactory threadFactory(String name) {
		AtomicInteger counter = new AtomicInteger();
		return r -> {
			Thread thread = new Thread(r, name + '-' + counter.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		};
	}

	public static <T extends ExecutorService> T namedExecutor(String name, Function<ThreadFactory, T> factory) {
		return factory.apply(threadFactory(name));
	}

	public static <T extends ExecutorService> T namedExecutor(Class<?> owner, Function<ThreadFactory, T> factory) {
		return namedExecutor(owner.getSimpleName(), factory);
	}

	public static <T extends ExecutorService> T named(Function<ThreadFactory, T> factory, Class<?> owner, String name) {
		return namedExecutor(owner.getSimpleName() + '.' + name, factory);
	}

	/** A queue that holds one task: a new task replaces the one still waiting. */
	public static BlockingQueue<Runnable> mostRecentQueue() {
		return new LinkedBlockingQueue<Runnable>() {
			@Override
			public synchronized boolean offer(Runnable r) {
				clear();
				return super.offer(r);
			}
		};
	}

	/** One thread; of the tasks submitted while it is busy only the last is run. */
	public static ExecutorService singleThreadWithMostRecentQueue(Class<?> owner) {
		return namedExecutor(owner, tf -> new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, mostRecentQueue(), tf));
	}

	/** As {@link #singleThreadWithMostRecentQueue}, but the thread ends after a minute idle. */
	public static ThreadPoolExecutor cachedThreadWithMostRecentQueue(Class<?> owner) {
		return namedExecutor(owner, tf -> new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, mostRecentQueue(), tf));
	}
}
