/*
 * Keeps a local UTM process running for EGAIS work and reports its state in the status bar. start
 * loads EgaisSettings and registers a TimeWorker built around updateStatus. Unless a start attempt
 * is still pending or has failed, each updateStatus call builds one asynchronous chain. The chain
 * checks the token, probes the UTM check URL, starts or restarts the process, and may then upgrade
 * it through an agent script. The chain is kept in startingUTMFuture, which blocks overlapping
 * runs and also ends waitForUTMReady loops once it is done or cancelled by forceStop.
 */
package ru.vallera.viki.touch.daemons;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.egais.UTMStatus;
import ru.vallera.pos.settings.EgaisSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.core.DaemonManager;
import ru.vallera.viki.core.daemons.Daemon;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.executors.TimeManager;
import ru.vallera.viki.executors.TimeWorker;
import ru.vallera.viki.gwt.entities.VikiProperty;
import ru.vallera.viki.gwt.entities.VikiStringProperty;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.common.StatusManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.header.status.AlertStatusItem;
import ru.cynelin.header.status.InfoStatusItem;
import ru.cynelin.start.services.script.utm.UtmToken;
import ru.cynelin.utils.HTTPManager;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.time.Timer;

public class LocalUTMDaemon implements Daemon {
	private static final Logger log = LoggerFactory.getLogger(LocalUTMDaemon.class);

	/**
	 * Short probe used when settings already mark UTM as started, so a UTM that is already running
	 * is recognised without a long wait.
	 */
	private static final Duration WAIT_FOR_UTM_WHEN_STARTED = Duration.ofSeconds(2);
	private static final Duration TOKEN_TIMEOUT = Duration.ofSeconds(10);
	private static final Duration EGAIS_TIMEOUT = Duration.ofSeconds(30);

	/**
	 * Значение таймаута для периодических проверок связи с УТМ
	 */
	private static final Duration OK_TIMEOUT = SystemUtils.IS_OS_WINDOWS ? EGAIS_TIMEOUT : Duration.ofMinutes(15);
	/**
	 * Interval used after a failed start: 30 seconds on Windows, 30 minutes elsewhere.
	 */
	private static final Duration FAILED_TIMEOUT = SystemUtils.IS_OS_WINDOWS ? EGAIS_TIMEOUT : Duration.ofMinutes(30);

	/**
	 * Set only by startUTM when settings.startUTM() fails; while it is true, updateStatus makes no
	 * new attempts until forceStart clears it.
	 */
	private final AtomicBoolean failedToStart = new AtomicBoolean();
	/**
	 * True until the first successful start after construction, forceStart or forceStop, so the
	 * ready message appears once per such cycle.
	 */
	private final AtomicBoolean showSuccessfulStartStatus = new AtomicBoolean(true);

	/**
	 * The worker starts at TOKEN_TIMEOUT; updateStatus and checkUTMTokenConnected later pass it 10
	 * seconds, 30 seconds, 15 or 30 minutes, or 6 hours, depending on the outcome.
	 */
	private TimeWorker worker = new TimeWorker(TOKEN_TIMEOUT, LocalUTMDaemon.class, this::updateStatus, Duration.ofSeconds(40));
	/**
	 * Starts completed so that the first updateStatus passes the in-progress guard.
	 */
	private CompletableFuture<Boolean> startingUTMFuture = CompletableFuture.completedFuture(false);
	private EgaisSettings settings;
	private EgaisBridge egais;

	@UI
	private StatusManager statusManager;
	private VikiProperty<String> startStopTitleProperty;

	public LocalUTMDaemon() {
		startStopTitleProperty = (VikiProperty) VikiStringProperty.of(V.L("Settings.Egais.UTM.Start"));
	}

	@Override
	public void start() {
		// Must be loaded before the worker is due, because updateStatus reads settings without a
		// null check.
		settings = SettingsManager.getSettings(EgaisSettings.class);

		if (settings.isUTMStarted()) {
			setPropertyForStarted();
		}

		TimeManager.getBaseManager().addTimeWorker(worker);

		// Makes the worker due at once instead of after the first TOKEN_TIMEOUT.
		worker.expireNow();

		// The bridge arrives later; until then egais is null, and updateUTMIfRequired skips the
		// upgrade.
		VikiBundleManager.getBeanWhenAvailable(EgaisBridge.class, it -> {
			egais = it;
		});
	}

	public VikiProperty<String> getStartStopTitleProperty() {
		return startStopTitleProperty;
	}

	private void setPropertyForStopped() {
		startStopTitleProperty.set(V.L("Settings.Egais.UTM.Start"));
	}

	private void setPropertyForStarted() {
		startStopTitleProperty.set(V.L("Settings.Egais.UTM.Stop"));
	}

	/**
	 * Undoes forceStop: resets the interval, re-adds the removed worker, clears failedToStart so
	 * attempts resume, runs a check at once, then forces CheckEgaisDaemon as well.
	 */
	public void forceStart() {
		worker.update(TOKEN_TIMEOUT);
		TimeManager.getBaseManager().addTimeWorker(worker);

		failedToStart.set(false);
		showSuccessfulStartStatus.set(true);

		updateStatus();
		DaemonManager.getDaemon(CheckEgaisDaemon.class).ifPresent(CheckEgaisDaemon::forceStart);
	}

	/**
	 * Guards run in order: no EGAIS feature in use, no local UTM installed, an earlier failed
	 * start, a chain still running. Only when all pass is a new chain built.
	 */
	private synchronized void updateStatus() {
		if(!settings.isUseAcceptance() && !settings.isUseSaleRegistration()) {
			worker.update(Duration.ofHours(6));
			statusManager.removeStatuses(InfoStatusItem.UTM_INFO, AlertStatusItem.UTM_ERROR);
			return;
		}

		if (!settings.isUseLocalUTM() || !isUTMInstalled()) {
			worker.update(Duration.ofHours(6));
			log.info("No local UTM used or installed");
			statusManager.removeStatuses(InfoStatusItem.UTM_INFO, AlertStatusItem.UTM_ERROR);
			return;
		}

		if (failedToStart.get()) {
			setPropertyForStopped();
			log.info("No more attempts to start UTM");
			return;
		}

		if (!startingUTMFuture.isDone()) {
			setPropertyForStarted();
			log.info("UTM Starting still in progress");
			return;
		}

		// Looked up once, before the chain, so every stage uses the same optional.
		Optional<CheckEgaisExpiredDaemon> expireChecker = DaemonManager.getDaemon(CheckEgaisExpiredDaemon.class);

		startingUTMFuture = CompletableFuture.supplyAsync(this::checkUTMTokenConnected)
				.whenCompleteAsync((result, error) -> {
					if (showSuccessfulStartStatus.get()) {
						statusManager.addStatus(InfoStatusItem.UTM_INFO, V.L("UTM.CheckingConnection"));
					}
					setPropertyForStarted();
				})
				.thenApplyAsync((isEgaisConnected) -> {
					// The token result is ignored. The 2-second probe runs only if settings say
					// UTM was started; with isUTMStarted false, the chain goes straight to
					// startUTM.
					return settings.isUTMStarted() && waitForUTMReady(WAIT_FOR_UTM_WHEN_STARTED);
				})
				.thenApplyAsync((isReady) -> {
					statusManager.removeStatus(AlertStatusItem.UTM_ERROR);
					if (isReady) {
						log.info("УТМ уже запущен");
						return true;
					}

					statusManager.addStatus(InfoStatusItem.UTM_INFO, V.L("UTM.Starting"));
					statusManager.removeStatus(AlertStatusItem.UTM_TOKEN_EXPIRE);
					startUTM();
					return waitForUTMReady(settings.getWaitUTMStartedTimeout());
				})
				.thenApplyAsync((ready) -> {
					if (ready) {
						return true;
					}

					// Second attempt: stop, start again, and wait up to a day, which
					// waitForUTMReady cuts to 15 seconds on Windows. On failure it sets
					// FAILED_TIMEOUT and fails the chain with the support message.
					settings.stopUTM();

					startUTM();

					if (waitForUTMReady(Duration.ofDays(1))) {
						return true;
					}

					worker.update(FAILED_TIMEOUT);
					throw new RuntimeException(V.L("UTM.RestartCashOrCallToSupport"));
				})
				.thenApplyAsync((ready) -> {
					if (ready) {
						log.info("УТМ успешно запущен");
						worker.update(OK_TIMEOUT);
						statusManager.removeStatus(AlertStatusItem.UTM_ERROR);

						updateUTMIfRequired();

						if (showSuccessfulStartStatus.get()) {
							showSuccessfulStartStatus.set(false);
							statusManager.addTemporaryStatus(InfoStatusItem.UTM_INFO, V.L("UTM.ReadyToWork"));
						}
						expireChecker.ifPresent(CheckEgaisExpiredDaemon::updateStatus);
					}

					return ready;
				})
				.exceptionally((error) -> {
					if (error instanceof CancellationException) {
						statusManager.removeStatuses(AlertStatusItem.UTM_ERROR, InfoStatusItem.UTM_INFO);
						return false;
					}

					Throwable e = null;
					String msg = error.getMessage();

					if (error instanceof CompletionException && error.getCause() != null) {
						e = error.getCause();
						msg = e.getMessage();
					}

					statusManager.addStatus(AlertStatusItem.UTM_ERROR, V.L("UTM.NotWork", msg));
					statusManager.removeStatus(InfoStatusItem.UTM_INFO);
					if (!(e instanceof UtmTokenException)) {
						expireChecker.ifPresent(CheckEgaisExpiredDaemon::updateStatus);
					}
					return false;
				});
	}

	/**
	 * A false result from settings.startUTM() sets failedToStart, stops the process and throws,
	 * which ends the chain in exceptionally.
	 */
	private void startUTM() {
		if (!settings.startUTM()) {
			failedToStart.set(true);
			worker.update(FAILED_TIMEOUT);
			settings.stopUTM();

			setPropertyForStopped();
			throw new RuntimeException(V.L("UTM.RestartCashOrCallToSupport"));
		}
	}

	/**
	 * Runs only when the bridge is present, restore/utm_agent exists relative to the working
	 * directory, and a version is reported. For version 2.0.2 it runs agent.sh with -check, then
	 * -update if that prints true. For any other version the agent directory is deleted.
	 */
	private void updateUTMIfRequired() {
		if (egais == null) {
			return;
		}

		Path utmAgentRoot = Paths.get("restore", "utm_agent");
		if (!Files.exists(utmAgentRoot)) {
			return;
		}

		UTMStatus utmStatus = egais.updateAndGetUtmStatus();
		if (utmStatus == null || utmStatus.getUTMVersion() == null) {
			return;
		}

		if ("2.0.2".equals(utmStatus.getUTMVersion())) {
			Path utmAgentPath = utmAgentRoot.resolve("bin").resolve("agent.sh").toAbsolutePath();
			log.info("UTM need to be upgraded");

			String checkResult = runAgent(utmAgentPath, "-check");
			if ("true".equals(checkResult)) {
				runAgent(utmAgentPath, "-update");
			}
		} else {
			log.info("UTM already upgraded. Will delete agent");
			try {
				FileUtils.deleteDirectory(utmAgentRoot.toFile());
				log.info("UTM agent deleted");
			} catch (IOException e) {
				log.error("Unable to delete UTM agent");
			}
		}
	}

	/**
	 * Returns the script's trimmed standard output, or null when the output is blank, the script
	 * runs past one minute, or starting it throws.
	 */
	private String runAgent(Path utmAgentPath, String params) {
		try {
			Path utmAgent = utmAgentPath.toAbsolutePath();

			ProcessBuilder pb = new ProcessBuilder()
					.command(utmAgent.toString(), params)
					.directory(utmAgent.getParent().toFile());
			log.info("Will start {} in {}", pb.command(), pb.directory());

			Process checkStarted = pb.start();
			// Output is read only after the process has ended; on timeout the process is killed
			// and null is returned.
			boolean finished = checkStarted.waitFor(1, TimeUnit.MINUTES);
			if (finished) {
				String result = StringUtils.trimToNull(IOUtils.toString(checkStarted.getInputStream()));
				log.info("Result of {} is {}", params, result);
				return result;
			}

			log.warn("{} not finished in a minute", params);
			checkStarted.destroyForcibly();
		} catch (Exception e) {
			log.info("Unable to trigger UTM update", e);
		}
		return null;
	}

	/**
	 * With no token installed, shortens the interval to TOKEN_TIMEOUT and throws
	 * UtmTokenException. Otherwise it records the current token, unless it is not_inserted, and
	 * returns true.
	 */
	private boolean checkUTMTokenConnected() {
		log.debug("Checking UTMTokenConnected");

		if (!settings.isTokenInstalled()) {
			worker.update(TOKEN_TIMEOUT);
			throw new UtmTokenException(V.L("UTM.InsertToken"));
		}

		UtmToken utmToken = settings.getUtmToken();
		if (utmToken != UtmToken.not_inserted) {
			settings.setLastUsedUTMToken(utmToken);
		}

		return true;
	}

	private boolean isUTMInstalled() {
		return settings.isLocalUTMInstalled();
	}

	/**
	 * Polls the UTM page until it answers, the time runs out or startingUTMFuture is done, pausing
	 * 3 seconds after each failed try; each request has a 5-second limit. The transport URL is
	 * probed only for logging and never changes the result. On Windows any requested wait is
	 * replaced by 15 seconds.
	 */
	private boolean waitForUTMReady(Duration waitFor) {
		if (SystemUtils.IS_OS_WINDOWS) {
			waitFor = Duration.ofSeconds(15);
		}

		URL utmPage;
		URL utmTransport;
		try {
			utmPage = new URL(settings.getCheckURLForLocalUTM());
			utmTransport = new URL(settings.getCheckTransportURLForLocalUTM());
		} catch (MalformedURLException e) {
			log.warn("Can't parse URL", e);
			return false;
		}

		Duration timeOut = Duration.ofSeconds(5);
		Timer waitForUtmStart = Timer.of(waitFor);
		while (waitForUtmStart.isNotExpired() && !startingUTMFuture.isDone()) {
			try {
				HTTPManager.checkConnected(utmPage, timeOut);
				log.info("UTM is available on {}", utmPage);
				return true;
			} catch (Exception e) {
				log.warn("Check {} error: {}", utmPage, e.getMessage());

				try {
					HTTPManager.checkConnected(utmTransport, timeOut);
					log.info("Transport UTM is available on {}", utmTransport);
				} catch (Exception e1) {
					log.warn("Check {} error: {}", utmTransport, e1.getMessage());
				}

				ThreadUtils.sleep(3000);
			}
		}

		log.error("Connection timeout to local UTM url {}", utmPage);
		return false;
	}

	/**
	 * Cancelling the chain marks startingUTMFuture done, which ends any waitForUTMReady loop.
	 * Removing the worker stops periodic checks until forceStart.
	 */
	public void forceStop() {
		statusManager.removeStatuses(InfoStatusItem.UTM_INFO, AlertStatusItem.UTM_ERROR);
		if (!startingUTMFuture.isDone()) {
			startingUTMFuture.cancel(true);
		}
		TimeManager.getBaseManager().removeTimeWorker(worker);
		settings.stopUTM();
		showSuccessfulStartStatus.set(true);
		setPropertyForStopped();
	}
}
