package ru.vallera.viki.executors;

import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serialises the UI tasks of one identity: a task waits for the lock, runs, and releases it with unlockIfLocked.
 */
class UIEventLock {

	private static final Logger log = LoggerFactory.getLogger(UIEventLock.class);

	private final ReentrantLock lock = new ReentrantLock();

	void tryExecuteWithLock(String name, Runnable task) {
		if (!lock.tryLock()) {
			log.debug("Thread {} waits for the previous task", name);
			lock.lock();
		}
		task.run();
	}

	void unlockIfLocked() {
		if (lock.isHeldByCurrentThread()) {
			lock.unlock();
		}
	}
}
