/*
 * Handles fatal errors. It logs the error, waits up to one minute for the panic place manager that
 * onInitUI delivers, closes any open dialog, and shows a panic screen. The screen carries the
 * root-cause message, a short error code and two actions. Each action first asks whether to save
 * the log, then exits, enters service mode or soft-restarts. If anything in that sequence throws,
 * the error is logged and a soft restart with PANIC_UI_NOT_READY follows.
 */
package ru.vallera.viki.touch.scenarios.common;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.start.StartSystemInfo;
import ru.vallera.viki.core.ExitReason;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.base.ScenarioException;
import ru.vallera.viki.core.scenarios.about.SaveLogScenario;
import ru.vallera.viki.core.scenarios.common.PanicScenario;
import ru.vallera.viki.core.scenarios.common.shutdown.ShutdownScenario;
import ru.vallera.viki.executors.VikiValueAwaiter;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPanic;
import ru.vallera.viki.gwt.main.GwtUIManager;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.common.PanicPlaceManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.start.StartProductInfo;

public class PanicScenarioImpl implements PanicScenario {
	
	private static final Logger log = LoggerFactory.getLogger(PanicScenarioImpl.class);
	
	/**
	 * Lets a panic raised before the UI exists block in executeSynced until onInitUI supplies the
	 * manager.
	 */
	private final VikiValueAwaiter<PanicPlaceManager> panicPlaceManagerAwaiter = new VikiValueAwaiter<>("PanicPlaceAwaiter");
	
	@Use private ShutdownScenario shutdown;
	private PanicPlaceManager panicManager;
	@UI private DialogManager dialogManager;
	@Use private SaveLogScenario saveLogScenario;
	
	@Override
	public void onInitUI(GwtUIManager manager) {
		panicPlaceManagerAwaiter.set(manager.getPanicManager());
	}
	
	@Override
	public void executeSynced(final Throwable error) {
		log.error(error.getMessage(), error);
		try {
			panicManager = panicPlaceManagerAwaiter.waitFor(1, TimeUnit.MINUTES);
			dialogManager.closeDialog();
			// The error code and root-cause message are computed from the unwrapped error, not
			// from the wrapper.
			final Throwable unwrap = ScenarioException.unwrap(error);
			panicManager.showPanic(
					DialogsPanic.panic(
							ExceptionUtils.getRootCauseMessage(unwrap),
							V.L("Panic.DontDoAnything") + calculateErrorCode(unwrap),
							StartSystemInfo.isFirstStartAfterUpdate(),
							() -> askSaveLog(StartProductInfo.getInstance().isStandalone()
									? () -> shutdown.exitNow(ExitReason.MAIN_MENU)
									: () ->	shutdown.serviceModeNow(ExitReason.PANIC_DIALOG)),
							() -> askSaveLog(() -> shutdown.softRestartNow(ExitReason.PANIC_DIALOG))));
		} catch (Throwable e) {
			log.error("Error on showing alertErrorOnStart", e);
			shutdown.softRestartNow(ExitReason.PANIC_UI_NOT_READY);
		}
	}
	
	private void askSaveLog(Runnable action) {
		dialogManager.showDialog(DialogsPanic.askSaveLog(() -> saveLog(action), action));
	}
	
	private void saveLog(Runnable action) {
		// The log is saved synchronously before the action runs, so it is written before shutdown
		// or restart starts.
		saveLogScenario.run();
		action.run();
	}
	
	/**
	 * Takes the last 2 bytes of the MD5 of the exception's simple class name (4 hex chars) and the
	 * last 3 bytes of the MD5 of its full stack trace (6 hex chars). It joins them with "-" and
	 * uppercases the result, for example "AB12-CD34EF". Errors of the same type share the first
	 * part, while the stack trace text drives the second.
	 */
	private String calculateErrorCode(Throwable throwable) {
		byte[] digest = DigestUtils.md5(throwable.getClass().getSimpleName());
		String result = Hex.encodeHexString(Arrays.copyOfRange(digest, digest.length - 2, digest.length));
		digest = DigestUtils.md5(ExceptionUtils.getStackTrace(throwable));
		result += "-" + Hex.encodeHexString(Arrays.copyOfRange(digest, digest.length - 3, digest.length));
		return result.toUpperCase();
	}
	
}
