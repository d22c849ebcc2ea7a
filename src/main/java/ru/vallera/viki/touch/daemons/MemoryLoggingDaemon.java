/*
 * Logs heap use in whole megabytes every ten minutes through the base time manager.
 */
package ru.vallera.viki.touch.daemons;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.viki.core.daemons.Daemon;
import ru.vallera.viki.executors.TimeManager;

/**
 * Writes the JVM heap use to the log at a fixed interval.
 */
public class MemoryLoggingDaemon implements Daemon {

	private static final Logger log = LoggerFactory.getLogger(MemoryLoggingDaemon.class);
	private static final Duration INTERVAL = Duration.ofMinutes(10);
	private static final long MB = 1024 * 1024;

	@Override
	public void start() {
		TimeManager.getBaseManager().addTimeWorker(INTERVAL, MemoryLoggingDaemon.class, this::logMemory);
	}

	private void logMemory() {
		Runtime runtime = Runtime.getRuntime();
		// Used heap is total minus free. Integer division drops the fraction, so 256 MB total with
		// 100.5 MB free logs used 155 and total 256.
		log.info("Memory: used {} MB, total {} MB, max {} MB",
				(runtime.totalMemory() - runtime.freeMemory()) / MB, runtime.totalMemory() / MB, runtime.maxMemory() / MB);
	}
}
