package ru.vallera.viki.gwt.core.client.transfer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Queue of the events for the browser, which takes them by long polling.
 */
public class EventTransfer<T> {

	private final BlockingQueue<T> queue = new LinkedBlockingQueue<>();

	public void send(T event) {
		queue.add(event);
	}

	/**
	 * The events waiting, or the first that comes within the timeout (then none).
	 */
	public List<T> poll(long timeout, TimeUnit unit) throws InterruptedException {
		List<T> result = new ArrayList<>();
		T first = queue.poll(timeout, unit);
		if (first != null) {
			result.add(first);
			queue.drainTo(result);
		}
		return result;
	}

	/**
	 * Drops the events of a browser page that is gone.
	 */
	public void clear() {
		queue.clear();
	}
}
