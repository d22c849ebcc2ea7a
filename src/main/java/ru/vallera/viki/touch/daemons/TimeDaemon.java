package ru.vallera.viki.touch.daemons;

import java.time.Duration;
import java.time.LocalTime;

import ru.vallera.viki.core.EventManager;
import ru.vallera.viki.core.daemons.Daemon;
import ru.vallera.viki.executors.TimeManager;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.common.StatusManager;
import ru.cynelin.utils.time.Now;

/**
 * Keeps the clock in the header current and tells the current scenario that the minute changed.
 */
public class TimeDaemon implements Daemon {

	private static final Duration INTERVAL = Duration.ofSeconds(1);

	@UI
	private StatusManager statusManager;

	private LocalTime shown;

	@Override
	public void start() {
		TimeManager.getBaseManager().addTimeWorker(INTERVAL, TimeDaemon.class, this::tick);
	}

	/**
	 * Checked every second, so the header follows a clock change as well as the minute turn.
	 */
	void tick() {
		LocalTime now = Now.localTime().withSecond(0).withNano(0);
		if (!now.equals(shown)) {
			shown = now;
			statusManager.updateTime(now);
			EventManager.eventTimeChanged();
		}
	}
}
