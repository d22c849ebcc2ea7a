package ru.vallera.viki.touch.daemons.network;

import java.time.Duration;

import ru.vallera.viki.core.daemons.Daemon;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.executors.TimeManager;
import ru.cynelin.start.server.dadata.DaDataBridge;

/**
 * Checks at intervals whether the DaData service answers. The bridge does lookups only after a
 * check has found it online.
 */
public class DaDataCheckerDaemon implements Daemon {

	private static final Duration INTERVAL = Duration.ofMinutes(5);

	@Override
	public void start() {
		VikiBundleManager.getBeanWhenAvailable(DaDataBridge.class, bridge ->
				TimeManager.getBaseManager().addTimeWorker(INTERVAL, DaDataCheckerDaemon.class, bridge::checkOnline));
	}
}
