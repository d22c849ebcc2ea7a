package ru.cynelin.utils.time;

import java.time.Duration;

/**
 * A {@link StopTimer} that expires when the given duration has passed since its start.
 */
public class Timer extends StopTimer {

	private Duration duration;

	private Timer(Duration duration) {
		this.duration = duration;
	}

	public static Timer of(Duration duration) {
		return new Timer(duration);
	}

	/** A timer that is already expired until it is restarted. */
	public static Timer expired(Duration duration) {
		Timer timer = new Timer(duration);
		timer.expired = true;
		return timer;
	}

	private boolean expired;

	@Override
	public void restart() {
		expired = false;
		super.restart();
	}

	/** Restarts with a new duration. */
	public void restart(Duration duration) {
		this.duration = duration;
		restart();
	}

	public boolean isExpired() {
		return expired || getElapsed().compareTo(duration) >= 0;
	}

	public boolean isNotExpired() {
		return !isExpired();
	}

	/** Time left until expiry, negative once expired. */
	public Duration getRemain() {
		return duration.minus(getElapsed());
	}
}
