/*
 * Runs one 30-second worker that checks Wi-Fi and sets the header icon. start schedules it only
 * when Wi-Fi is on, and switchOn and switchOff add and remove that same worker while the program
 * runs.
 */
package ru.vallera.viki.touch.daemons;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.viki.core.daemons.Daemon;
import ru.vallera.viki.executors.TimeManager;
import ru.vallera.viki.executors.TimeWorker;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.places.common.StatusManager;
import ru.vallera.viki.wifi.WiFi;
import ru.cynelin.start.services.script.wifi.WiFiStatus;

/**
 * Shows the Wi-Fi state in the header while Wi-Fi is switched on: connected, on but not
 * connected, or an error of the check.
 */
public class WiFiCheckerDaemon implements Daemon {

	private static final Logger log = LoggerFactory.getLogger(WiFiCheckerDaemon.class);
	private static final Duration INTERVAL = Duration.ofSeconds(30);

	private final WiFi wifi = WiFi.getInstance();
	private final TimeWorker worker = new TimeWorker(INTERVAL, WiFiCheckerDaemon.class, this::check, Duration.ZERO);

	@Override
	public void start() {
		if (wifi.isEnabled()) {
			switchOn();
		}
	}

	public void switchOn() {
		TimeManager.getBaseManager().addTimeWorker(worker);
		// Makes the worker due at once, so the icon does not wait a full interval for its first
		// state.
		worker.expireNow();
	}

	public void switchOff() {
		TimeManager.getBaseManager().removeTimeWorker(worker);
		// Without hiding, the icon would keep showing the last state after the checks stop.
		StatusManager.WIFI.hide();
	}

	private void check() {
		try {
			WiFiStatus status = wifi.check();
			if (status == WiFiStatus.CONNECTED) {
				StatusManager.WIFI.show(UISkins.STATUS_WIFI_CONNECTED);
			} else if (status == WiFiStatus.ON) {
				StatusManager.WIFI.show(UISkins.STATUS_WIFI_DISCONNECTED);
			} else {
				// Any status other than connected or on hides the icon.
				StatusManager.WIFI.hide();
			}
		} catch (Exception e) {
			// A failing check shows the error icon rather than leaving the old state on screen.
			log.warn("Wi-Fi check failed", e);
			StatusManager.WIFI.show(UISkins.STATUS_WIFI_ERROR);
		}
	}
}
