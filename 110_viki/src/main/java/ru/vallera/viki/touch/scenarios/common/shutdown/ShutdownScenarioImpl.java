/*
 * Carries out a shutdown or restart. executeSynced shows a spinner and pushes documents and
 * counters through the hub. It can then wait while the fiscal printer still has unsent OFD
 * documents and while the check service still has unsent documents, and it finishes by calling
 * exit. The hub, check service and fiscal printer are set by asynchronous callbacks from init, so
 * any of them may still be null when a shutdown starts. exit is reached either after the waits or
 * from the spinner's break button, and the exiting flag makes it run once and ends any wait loop.
 */
package ru.vallera.viki.touch.scenarios.common.shutdown;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.settings.ServerSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.StartSystemInfo;
import ru.vallera.pos.techprocess.TechProcessEvents;
import ru.vallera.utils.CSStringUtils;
import ru.vallera.viki.core.VikiExitStatus;
import ru.vallera.viki.core.scenarios.common.shutdown.ShutdownParams;
import ru.vallera.viki.core.scenarios.common.shutdown.ShutdownScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.TextInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.dialog.entry.spinner.SpinnerEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.main.CoreManager;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.user.VikiUserService;
import ru.cynelin.start.server.hub.HubServerBridge;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.time.Timer;

public class ShutdownScenarioImpl implements ShutdownScenario {

	private static final Logger log = LoggerFactory.getLogger("lifecycle");

	/**
	 * Each waitComplete call gets its own limit, so the OFD and Kabinet waits can together last up
	 * to six minutes.
	 */
	private static final Duration WAIT_DURATION = Duration.ofMinutes(3);
	private static final long WAIT_SKIP = Duration.ofSeconds(30).toMillis();

	@UI
	private DialogManager dialogManager;
	@UI
	private CoreManager coreManager;
	private ServerSettings serverSettings;
	private HubServerBridge hub;
	private CheckService checkService;
	private FiscalPrinter fiscalPrinter;
	private SpinnerEntity spinnerEntity;
	private VikiExitStatus exitStatus;
	private boolean needWaitForFinish;
	private boolean exiting;

	@Override
	public void init() {
		serverSettings = SettingsManager.getSettings(ServerSettings.class);
		VikiBundleManager.getBeanWhenAvailable(HubServerBridge.class, obj -> hub = obj);
		VikiBundleManager.getBeanWhenAvailable(CheckService.class, obj -> checkService = obj);
		VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, obj -> fiscalPrinter = obj);
	}

	@Override
	public void executeSynced(ShutdownParams params) {
		log.info("Cash will be finished with {}", params);
		exitStatus = params.getExitStatus();
		needWaitForFinish = params.isNeedWaitForFinishOperations();

		// The break action starts hidden and calls exit; waitComplete reveals it once WAIT_SKIP
		// has passed.
		spinnerEntity = new SpinnerEntity(new TextInfo(exitStatus.getMessage()))
				.setBreakAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.NoWait")), this::exit, false).setVisible(false));
		if (dialogManager != null) {
			dialogManager.showSpinner(spinnerEntity);
		}

		// Without the hub nothing is sent and neither wait runs, so exit follows at once.
		if (hub != null) {
			hub.sendDocumentsAndCounters();
			if (dialogManager != null && needWaitForFinish) {
				if (params.getExitStatus().isNeedWaitOFD()) {
					// The timer starts expired, so the first poll queries the printer. In between
					// queries the cached count in unsentCount is returned.
					Timer unsentTimer = Timer.expired(Duration.ofSeconds(5));
					AtomicLong unsentCount = new AtomicLong(0);
					waitComplete(() -> {
						if (unsentTimer.isExpired()) {
							unsentCount.set(getUnsentOfdDocumentsCount());
							unsentTimer.restart();
						}
						return unsentCount.get();
					}, () -> V.L("Common.Spinners.OFD"));
				}
				if (exitStatus.isNeedWaitKabinet() && hub.isActive()) {
					waitComplete(this::getUnsentKabinetDocumentsCount, () -> V.L("Common.Spinners.Kabinet"));
				}
			}
		}

		exit();
	}

	private long getUnsentOfdDocumentsCount() {
		try {
			return fiscalPrinter.getUnsentOfdDocumentsCount();
		} catch (Exception ignored) {
			// Any failure counts as zero unsent documents, which ends the OFD wait.
			return 0;
		}
	}

	private long getUnsentKabinetDocumentsCount() {
		long size = 0;
		try {
			size = checkService.getUnsentDocuments(serverSettings.getRegistrationDate(), 3).size();
			// If documents remain, one more send is triggered and the count is taken again. On an
			// exception the last count obtained, or 0, is returned.
			if (size > 0) {
				hub.sendDocumentsAndCounters();
				size = checkService.getUnsentDocuments(serverSettings.getRegistrationDate(), 3).size();
			}
		} catch (Exception ignored) {
		}
		return size;
	}

	private void exit() {
		// Both the break button and the end of executeSynced can reach this method, and the flag
		// keeps the exit sequence from running twice.
		if (exiting) {
			return;
		}
		StartSystemInfo.deleteStartInProgressFlag();
		exiting = true;
		spinnerEntity.setText(exitStatus.getMessage());
		spinnerEntity.setPercent(-1);
		spinnerEntity.getBreakAction().setVisible(false);
		// When waiting was requested, the switch-off event and logout are fired with failures
		// ignored, then 2500 ms pass before exit; otherwise only 200 ms pass.
		if (needWaitForFinish) {
			try {
				VikiBundleManager.acceptIfBeanAvailable(TechProcessEvents.class, TechProcessEvents::eventCashSwitchOff);
				VikiBundleManager.acceptIfBeanAvailable(VikiUserService.class, VikiUserService::logout);
			} catch (Throwable ignored) {
			}
			ThreadUtils.sleep(2500);
		} else {
			ThreadUtils.sleep(200);
		}

		int exitCode = exitStatus.getExitStatus().getCode();
		// Without a CoreManager the JVM is ended directly with the same code.
		if (coreManager != null) {
			coreManager.exit(exitCode);
		} else {
			log.warn("CoreManager is null. Just System.exit({})", exitCode);
			System.exit(exitCode);
		}
	}

	private void waitComplete(Supplier<Long> count, Supplier<String> message) {
		Timer timer = Timer.of(WAIT_DURATION);
		// Loops until the count reaches zero, the three minutes run out, or exit has begun.
		while (!exiting && timer.isNotExpired()) {
			long size = count.get();
			if (size == 0) {
				return;
			}
			// Elapsed milliseconds divided by 1800 give 0 to 100 over the three minutes; for
			// example, 90 000 ms gives 50.
			spinnerEntity.setPercent(timer.getElapsed().toMillis() / (WAIT_DURATION.getSeconds() * 10.0));
			// The remaining time is clamped at zero before being formatted as mm:ss.
			spinnerEntity.setText(message.get() + "\n" +
					CSStringUtils.declension(size, "Остался:\u00A0", "Осталось:\u00A0", "Осталось:\u00A0") + size + "\u00A0" +
					CSStringUtils.declension(size, "документ", "документа", "документов") + "\n" +
					exitStatus.getMessage() + " произойдет\u00A0автоматически через\u00A0" + DurationFormatUtils.formatDuration(Math.max(timer.getRemain().toMillis(), 0L), "mm:ss")
			);
			ThreadUtils.sleep(Duration.ofSeconds(1));
			// exiting is checked again because exit may have started during the one-second sleep.
			if (!exiting && !spinnerEntity.getBreakAction().isVisible() && timer.getElapsed().toMillis() >= WAIT_SKIP) {
				spinnerEntity.getBreakAction().setVisible(true);
			}
		}
	}
}
