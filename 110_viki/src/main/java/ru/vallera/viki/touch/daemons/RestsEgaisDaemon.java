/*
 * Requests EGAIS stock balances for the warehouse and the salesroom through EgaisBridge, showing
 * progress in the status bar and in two properties read by the UI. start waits for the bridge,
 * enables the task, shows the last sync time, and resumes a request if the bridge still holds a
 * reply id for either type. requestRests runs one chain at a time: it disables the task, reuses or
 * sends each request, waits for both replies, reports success or the error, and re-enables the
 * task.
 */
package ru.vallera.viki.touch.daemons;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.egais.RestsType;
import ru.vallera.viki.core.daemons.Daemon;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.entities.VikiBooleanProperty;
import ru.vallera.viki.gwt.entities.VikiProperty;
import ru.vallera.viki.gwt.entities.VikiStringProperty;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.common.StatusManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.header.status.AlertStatusItem;
import ru.cynelin.header.status.InfoStatusItem;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.Now;

public class RestsEgaisDaemon implements Daemon {
	private static final Logger log = LoggerFactory.getLogger("ru.vallera.pos.egais");

	private EgaisBridge egais;
	/**
	 * Starts completed so that the first requestRests is allowed.
	 */
	private CompletableFuture<Boolean> requestRestsFuture = CompletableFuture.completedFuture(false);
	/**
	 * False before the bridge arrives and while a request chain runs.
	 */
	private VikiProperty<Boolean> canExecuteTaskProperty = (VikiProperty) VikiBooleanProperty.of(false);
	private VikiStringProperty lastSyncDescription = VikiStringProperty.of(V.L("Egais.Rests.SyncTimeEmpty"));
	@UI
	private StatusManager statusManager;

	@Override
	public void start() {
		VikiBundleManager.getBeanWhenAvailable(EgaisBridge.class, egb -> {
			egais = egb;
			updateExecuteTask(true);
			updateLastSyncTime(egais.getRestsLastSyncTime());
			if(this.egais.getRequestRestsReplyId(RestsType.WAREHOUSE) != null || this.egais.getRequestRestsReplyId(RestsType.SALESROOM) != null) {
				requestRests();
			}
		});
	}

	private boolean egaisEnabled() {
		return egais != null;
	}

	/**
	 * Returns at once while a chain is still running, so repeated calls do not start a second
	 * request chain.
	 */
	public synchronized void requestRests() {
		if (!requestRestsFuture.isDone()) {
			return;
		}
		// Shared by the stages below; they run one after another, so each put is done before the
		// later wait reads it.
		Map<RestsType, String> replyIds = new HashMap<>();

		requestRestsFuture = CompletableFuture.supplyAsync(this::egaisEnabled)
				.thenApplyAsync((isEgais) -> {
					return updateExecuteTask(false);
				})
				.whenCompleteAsync((result, error) -> {
					lastSyncDescription.set("Выполняется запрос остатков");

					statusManager.removeStatus(AlertStatusItem.EGAIS_ERROR);
					statusManager.addStatus(InfoStatusItem.EGAIS_RESTS, "ВЫПОЛНЯЕТСЯ ЗАПРОС ОСТАТКОВ ЕГАИС...");
				})
				.thenApplyAsync((isRequested) -> {
					// A reply id already held by the bridge is reused, so a resumed request waits
					// for the earlier answer instead of sending a new one.
					String replyId = egais.getRequestRestsReplyId(RestsType.WAREHOUSE);
					if(replyId == null) {
						replyId = egais.sendRequestRests(RestsType.WAREHOUSE);
					}
					return replyId;
				})
				.thenAcceptAsync(replyId -> {
					String s = replyIds.put(RestsType.WAREHOUSE, replyId);
				})
				.thenApplyAsync((isRequested) -> {
					String replyId = egais.getRequestRestsReplyId(RestsType.SALESROOM);
					if(replyId == null) {
						replyId = egais.sendRequestRests(RestsType.SALESROOM);
					}
					return replyId;
				})
				.thenAcceptAsync(replyId -> {
					String s = replyIds.put(RestsType.SALESROOM, replyId);
				})
				.thenApplyAsync((isReady) -> {
					egais.waitRestsReply(replyIds.get(RestsType.WAREHOUSE), replyIds.get(RestsType.SALESROOM));
					updateLastSyncTime(Now.localDateTime());

					statusManager.removeStatus(AlertStatusItem.EGAIS_ERROR);
					statusManager.addTemporaryStatus(InfoStatusItem.EGAIS_RESTS, "ОСТАТКИ ЕГАИС ОБНОВЛЕНЫ");
					return true;
				})
				.exceptionally((error) -> {
					Throwable e = null;
					String msg = error.getMessage();

					if (error instanceof CompletionException && error.getCause() != null) {
						e = error.getCause();
						msg = e.getMessage();
						log.error(msg, e);
					}

					updateLastSyncTime(egais.getRestsLastSyncTime());

					statusManager.addTemporaryStatus(AlertStatusItem.EGAIS_ERROR, "ОШИБКА ОБНОВЛЕНИЯ ОСТАТКОВ ЕГАИС: " + msg);
					statusManager.removeStatus(InfoStatusItem.EGAIS_RESTS);

					return false;
				})
				.thenApplyAsync((result) -> {
					return updateExecuteTask(true);
				});
	}

	public boolean updateExecuteTask(boolean value) {
		canExecuteTaskProperty.set(value);
		return true;
	}

	/**
	 * A null date, for example before any sync, shows the empty-sync text instead of a date.
	 */
	public void updateLastSyncTime(LocalDateTime syncDate) {
		lastSyncDescription.set(syncDate != null ?
			V.L("Egais.Rests.SyncTimeDescription", syncDate.format(Pattern.DDMMYYYY_HHmm_dots_colon.formatter()))
			:
			V.L("Egais.Rests.SyncTimeEmpty")
		);
	}

	public VikiProperty<Boolean> canExecute() {
		return this.canExecuteTaskProperty;
	}

	public VikiProperty<String> getLastSyncDescription() {
		return (VikiProperty) this.lastSyncDescription;
	}
}
