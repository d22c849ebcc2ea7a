package ru.vallera.viki.executors;

import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One-shot gate: await blocks until countDown is called once.
 */
public class VikiLocker extends CountDownLatch {

	private static final Logger log = LoggerFactory.getLogger(VikiLocker.class);

	public VikiLocker() {
		super(1);
	}

	/**
	 * An interrupt ends the wait; the interrupt flag is restored.
	 */
	@Override
	public void await() {
		try {
			super.await();
		} catch (InterruptedException e) {
			log.warn("Waiting interrupted", e);
			Thread.currentThread().interrupt();
		}
	}
}
