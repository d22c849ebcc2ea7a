package ru.vallera.viki.executors;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Daemon threads for {@link CoreExecutor}; each task renames its thread after itself and the thread that submitted it.
 */
class CoreExecutorThreadFactory implements ThreadFactory {

	private final String prefix;
	private final AtomicInteger counter = new AtomicInteger();

	CoreExecutorThreadFactory(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public Thread newThread(Runnable r) {
		return new CoreExecutorThread(r, prefix + '-' + counter.incrementAndGet());
	}

	static class CoreExecutorThread extends Thread {

		private final String baseName;

		CoreExecutorThread(Runnable r, String name) {
			super(r, name);
			baseName = name;
			setDaemon(true);
		}

		/** Names the current pool thread "base:task<-submitter base". */
		static void updateName(Thread submitter, String name) {
			Thread current = Thread.currentThread();
			if (current instanceof CoreExecutorThread) {
				current.setName(((CoreExecutorThread) current).baseName + ':' + name + "<-"
						+ (submitter instanceof CoreExecutorThread ? ((CoreExecutorThread) submitter).baseName : submitter.getName()));
			}
		}
	}
}
