/*
 * Maintains the header status line. Messages are held in a concurrent sorted set, and after each
 * change the highest-ordered info message and the highest-ordered alert message are written to the
 * StatusEntity, or null when there is none of that kind. Adding a temporary message registers a
 * cleaner with the base TimeManager; the cleaner drops expired messages and unregisters itself
 * once no temporary message is left. Once the event source is ready, the constructor also hands
 * its invoker to every StatusTools tool.
 */
package ru.vallera.viki.gwt.ui;

import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import ru.vallera.viki.executors.TimeManager;
import ru.vallera.viki.executors.TimeWorker;
import ru.vallera.viki.gwt.core.client.eventsources.StatusEventSource;
import ru.vallera.viki.gwt.core.client.tasks.header.StatusTask;
import ru.vallera.viki.gwt.entities.status.StatusEntity;
import ru.vallera.viki.gwt.entities.status.StatusMessage;
import ru.vallera.viki.gwt.main.HasEventSourceClientImpl;
import ru.vallera.viki.gwt.places.common.Status;
import ru.vallera.viki.gwt.places.common.StatusManager;
import ru.vallera.viki.gwt.places.common.StatusTools;
import ru.cynelin.header.status.StatusItem;
import ru.cynelin.utils.formatters.Pattern;

class StatusImpl extends HasEventSourceClientImpl<StatusEventSource> implements Status {

	private final StatusEntity entity;
	private final DateTimeFormatter formatter;

	/**
	 * A ConcurrentSkipListSet orders by StatusMessage's natural ordering and treats messages that
	 * compare equal as one element.
	 */
	private final Set<StatusMessage> statuses;

	private final TimeWorker tempStatusCleaner;

	StatusImpl() {
		this.entity = new StatusEntity();
		// Built with a one-second Duration; added in addTemporaryStatus and removed by
		// onCleanTempStatus.
		this.tempStatusCleaner = new TimeWorker(Duration.ofSeconds(1L), StatusManager.class, this::onCleanTempStatus);
		this.formatter = Pattern.HHmm_colon.formatter();
		this.statuses = new ConcurrentSkipListSet<>();

		onEventSourceReady(invoker -> Arrays.stream(StatusTools.values()).map(StatusTools::getTool).forEach(statusTool -> statusTool.setInvoker(invoker)));
	}

	@Override
	public void addStatus(StatusItem status, String... parameters) {
		addOrUpdate(new StatusMessage(status, parameters));
		updateStatuses();
	}

	@Override
	public void removeStatus(StatusItem status) {
		if (removeStatusIfExist(status)) {
			updateStatuses();
		}
	}

	private boolean removeStatusIfExist(StatusItem status) {
		// Matches by identity of the StatusItem, so every message for that item is removed
		// whatever its parameters.
		return statuses.removeIf(statusMessage -> statusMessage.getStatus() == status);
	}

	@Override
	public void updateTime(LocalTime now) {
		entity.setTime(now.format(formatter));
	}

	/**
	 * Any earlier message for the same item is removed first, so repeating a temporary status
	 * replaces it with a new message built with the item's status life.
	 */
	@Override
	public void addTemporaryStatus(StatusItem status, String... parameters) {
		removeStatus(status);
		addOrUpdate(new StatusMessage(status, status.getStatusLife(), parameters));
		updateStatuses();

		TimeManager.getBaseManager().addTimeWorker(tempStatusCleaner);
	}

	/**
	 * A null or empty argument does nothing. Otherwise the displayed statuses are recomputed once,
	 * and only if at least one item was removed.
	 */
	@Override
	public void removeStatuses(StatusItem... statuses) {
		if (statuses == null || statuses.length == 0) {
			return;
		}

		boolean needUpdate = false;
		for (StatusItem status : statuses) {
			if (removeStatusIfExist(status)) {
				needUpdate = true;
			}
		}

		if (needUpdate) {
			updateStatuses();
		}
	}

	@Override
	public void clearAllStatuses() {
		statuses.clear();
		updateStatuses();
	}

	@Override
	public void setUserName(String userName) {
		entity.setUserName(userName);
	}

	public StatusTask getStatusTask() {
		return entity.getTask();
	}

	private void updateStatuses() {
		updateInfoStatus();
		updateAlertStatus();
	}

	private void updateInfoStatus() {
		entity.setInfo(statuses.stream().filter(statusMessage -> statusMessage.getStatus().isInfo()).max(StatusMessage::compareTo).map(StatusMessage::getText).orElse(null));
	}

	private void updateAlertStatus() {
		entity.setAlert(statuses.stream().filter(statusMessage -> statusMessage.getStatus().isAlert()).max(StatusMessage::compareTo).map(StatusMessage::getText).orElse(null));
	}

	/**
	 * The set's add leaves an existing equal element in place, so the old element is removed first
	 * to let the new parameters take effect.
	 */
	private void addOrUpdate(StatusMessage statusMessage) {
		statuses.remove(statusMessage);
		statuses.add(statusMessage);
	}

	private void onCleanTempStatus() {
		if (statuses.removeIf(StatusMessage::isExpired)) {
			updateStatuses();
		}

		if (statuses.stream().noneMatch(StatusMessage::isTemporary)) {
			TimeManager.getBaseManager().removeTimeWorker(tempStatusCleaner);
		}
	}

}
