package ru.vallera.pos.scales;

import java.time.Duration;

/**
 * How often the scales are polled: rarely while nothing is weighed, often while a product is
 * being weighed.
 */
public enum WeightMode {
	IDLE(Duration.ofSeconds(1)),
	WEIGHT(Duration.ofMillis(300));

	private final Duration interval;

	WeightMode(Duration interval) {
		this.interval = interval;
	}

	public Duration getInterval() {
		return interval;
	}

	public String getMillisAsString() {
		return String.valueOf(interval.toMillis());
	}
}
