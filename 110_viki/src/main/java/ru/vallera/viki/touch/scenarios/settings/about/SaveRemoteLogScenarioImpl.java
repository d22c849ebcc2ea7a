/*
 * Builds a debug log, uploads it to the hub server and reports each step to the caller's listener
 * and the status bar. executeSynced picks a dialog from the shared state: a future that is still
 * running means a run is in progress, and a stored message means an earlier upload succeeded.
 * Confirming calls processLog, which starts an async chain that saves the log, records its path,
 * requests upload data and publishes. The scenario completes right after the chain starts, so the
 * upload finishes after the scenario has ended.
 */
package ru.vallera.viki.touch.scenarios.settings.about;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.commons.lang3.tuple.Pair;

import ru.vallera.pos.CashException;
import ru.vallera.pos.start.StartSystemInfo;
import ru.vallera.viki.core.scenarios.about.SaveRemoteLogScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.DialogImage;
import ru.vallera.viki.gwt.core.client.dto.DialogStyle;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.common.StatusManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.header.status.AlertStatusItem;
import ru.cynelin.header.status.InfoStatusItem;
import ru.cynelin.server.exceptions.BaseServerException;
import ru.cynelin.start.server.hub.HubServerBridge;
import ru.cynelin.start.server.hub.LogPublisher;
import ru.cynelin.start.server.hub.domain.upload.UploadResponseData;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.Now;

public class SaveRemoteLogScenarioImpl implements SaveRemoteLogScenario {

	private HubServerBridge hub;

	@UI private StatusManager statusManager;
	@UI private DialogManager dialogManager;

	/**
	 * Future of the latest chain; inProgress reads it, and because exceptionally returns null the
	 * future completes normally even after a failure.
	 */
	private CompletableFuture<Path> executor;
	private Consumer<String> eventListener;
	/**
	 * Message of the last successful upload; it is cleared when a run starts and set only at the
	 * end of publishLog.
	 */
	private final AtomicReference<String> lastResult = new AtomicReference<>();

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(HubServerBridge.class, it -> hub = it);
	}

	@Override
	public void executeSynced(Consumer<String> eventListener) {
		// Stored before branching because the async stages read this field, so a running chain
		// reports to whichever listener was passed most recently.
		this.eventListener = eventListener;
		if (inProgress()) {
			dialogManager.showDialog(DialogsCommons.alertSimple(DialogStyle.WARNING, V.L("Dialogs.Attention"), V.L("Log.SaveDebugLog.Remote.InProgress.Alert"),
					this::completeScenarioVoidResult));
		} else {
			// After a successful upload the earlier result is shown; Send starts a new run and the
			// other button just completes.
			if (lastResult.get() != null) {
				dialogManager.showDialog(DialogsCommons.warnConfirmation(DialogImage.BAD, V.L("Common.Buttons.Send"), V.L("Log.SaveDebugLog.Remote.Title"),
						lastResult.get(), this::processLog, this::completeScenario));
			} else {
				dialogManager.showDialog(DialogsCommons.getOkThanks(V.L("Log.SaveDebugLog.Remote.Title"), V.L("Log.SaveDebugLog.Remote.Description"),
						this::processLog));
			}
		}
	}

	private boolean inProgress() {
		return executor != null && !executor.isDone();
	}

	private void processLog() {
		// Cleared first so a failed retry cannot leave the earlier success message behind.
		lastResult.set(null);
		eventListener.accept(V.L("Log.SaveDebugLog.Remote.InProgress"));
		// Lets the exceptionally handler know whether the log file was written, so it can report
		// the local path after an upload failure.
		AtomicReference<Path> logPath = new AtomicReference<>();
		statusManager.removeStatuses(InfoStatusItem.LOG_SAVING, AlertStatusItem.LOG_SAVING);

		// If any stage throws, the later stages are skipped and catchException runs with whatever
		// path was recorded, null if saveLog failed.
		executor = CompletableFuture.supplyAsync(this::saveLog)
				.thenApplyAsync(link -> logPath.updateAndGet($ -> link))
				.thenApplyAsync(this::requestLogLink)
				.thenApplyAsync(this::publishLog)
				.exceptionally($ -> catchException($, logPath.get()));

		// Completes without waiting for the chain.
		completeScenario();

	}

	private Path saveLog() {
		eventListener.accept(V.L("Log.SaveDebugLog.Remote.InProgress.Id"));
		Path path = StartSystemInfo.saveLog(message -> {
			showStatus(message);
			eventListener.accept(message);
		}, $ -> false);

		// A null path becomes an exception so the chain goes to catchException with no recorded
		// path.
		if (path == null) {
			throw new CashException("Ошибка формирования лога");
		}

		return path;
	}

	private Pair<Path, UploadResponseData> requestLogLink(Path logPath) {
		showStatus(V.L("Log.SaveDebugLog.Remote.Establish"));
		eventListener.accept(V.L("Log.SaveDebugLog.Remote.Establish"));

		// The path is paired with the upload data because publishLog needs both.
		return Pair.of(logPath, hub.requestUploadData());
	}

	private Path publishLog(Pair<Path, UploadResponseData> data) {
		try {
			Path path = data.getLeft();
			UploadResponseData uploadData = data.getRight();
			String logId = uploadData.getId();

			showStatus(V.L("Log.PublishToServer"));
			eventListener.accept(V.L("Log.PublishToServer"));
			LogPublisher.publish(path, uploadData.getUrl(), uploadData.getHeaders(), uploadData.getParameters(), $ -> false);

			showStatus(V.L("Log.SaveDebugLog.Remote.Info", logId));

			// One timestamp is used both in the listener message and in the stored result text.
			String sentTime = Pattern.DDMMYYYY_HHmm_dots_colon.formatter().format(Now.localDateTime());
			eventListener.accept(V.L("Log.SaveDebugLog.Remote.Info.Id", logId, sentTime, StartSystemInfo.getNetworkOrAbsolutePath(path)));

			lastResult.set(V.L("Log.SaveDebugLog.Remote.AlreadySent", logId, sentTime));
			return path;
		} catch (Exception e) {
			// Any failure is rewrapped with only its message kept.
			throw new BaseServerException(e.getMessage());
		}
	}

	/**
	 * Exceptions from async stages arrive wrapped in a CompletionException, so getCause gives the
	 * exception the stage threw.
	 */
	private Path catchException(Throwable e, Path logPath) {
		if (logPath != null) {
			eventListener.accept(V.L("Log.SaveDebugLog.Remote.Local", e.getCause().getMessage(), StartSystemInfo.getNetworkOrAbsolutePath(logPath)));
		} else {
			eventListener.accept(V.L("Log.SaveDebugLog.Remote.Error", e.getCause().getMessage()));
		}

		statusManager.removeStatus(InfoStatusItem.LOG_SAVING);
		// Newlines are replaced so the alert text shows on one line.
		statusManager.addTemporaryStatus(AlertStatusItem.LOG_SAVING, e.getCause().getMessage().replace("\n", " "));
		return null;
	}

	private void showStatus(String message) {
		statusManager.addTemporaryStatus(InfoStatusItem.LOG_SAVING, message);
	}
}
