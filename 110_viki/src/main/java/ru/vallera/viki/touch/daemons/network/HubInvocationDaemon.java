/*
 * Periodically exchanges data with the hub server. Each run reports finished EGAIS Form1 requests
 * and the results of earlier tasks, receives new tasks and executes them. It keeps polling until
 * the server returns no tasks. The server, printer and waybill DAO arrive asynchronously in
 * initDaemon, and doJob relies on server and egaisDAO being set by then. taskResults carries
 * results produced in one poll into the next poll, which sends them. Cloud connection, license and
 * activation indicators are updated through StatusManager.
 */
package ru.vallera.viki.touch.daemons.network;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.egais.form1.Form1RequestEntity;
import ru.vallera.pos.egais.waybill.WayBillActDAO;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.LicenseInfo;
import ru.vallera.viki.core.EventManager;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.common.StatusManager;
import ru.vallera.viki.touch.daemons.network.core.AbstractJobDaemon;
import ru.cynelin.header.status.AlertStatusItem;
import ru.cynelin.header.status.InfoStatusItem;
import ru.cynelin.header.status.StatusItem;
import ru.cynelin.start.server.hub.HubServerBridge;
import ru.cynelin.start.server.hub.HubServerException;
import ru.cynelin.start.server.hub.domain.HubResponseResult;
import ru.cynelin.start.server.hub.task.StatusMessage;
import ru.cynelin.start.server.hub.task.Task;
import ru.cynelin.start.server.hub.task.TaskResult;
import ru.cynelin.start.server.hub.task.TaskResultType;
import ru.cynelin.start.server.hub.taskprocessor.TaskProcessorFactory;

public class HubInvocationDaemon extends AbstractJobDaemon {

	// Интервалы опроса сервера HUB
	private static Duration offlineInterval = Duration.ofMinutes(1);
	/**
	 * These static defaults are replaced by the server's values once the HubServerBridge callback
	 * runs. If that callback comes after start() has built the worker, the base class moves the
	 * worker to the new interval after the next job.
	 */
	private static Duration onlineInterval = Duration.ofMinutes(1);

	// Сервер HUBа
	private HubServerBridge server;
	// Здесь хранится результат выполнения запроса и, потенциально, данных запросов которые не ушли в хаб с кассы
	private List<TaskResult> taskResults = new ArrayList<>();
	// Фискальник
	private FiscalPrinter fp;
	// Провайдер сообщений статуса
	@UI
	private StatusManager statusManager;
	// ЕГАИС DAO для обработки задач
	private WayBillActDAO egaisDAO;

	@Override
	protected void initDaemon() {
		VikiBundleManager.getBeanWhenAvailable(HubServerBridge.class, it -> {
			if (it.isRegistered()) { //если зарегистрирована касса
				StatusManager.CLOUD.show(UISkins.STATUS_CLOUD_CONNECTED);
			}
			server = it;
			offlineInterval = server.getOfflineInterval();
			onlineInterval = server.getOnlineInterval();
		});

		VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, it -> fp = it);

		VikiBundleManager.getBeanWhenAvailable(EgaisBridge.class, obj -> egaisDAO = obj.getWaybillDAO());
	}

	@Override
	protected void doJob() throws HubServerException {
		// An inactive server returns normally rather than throwing, so the base class still treats
		// the run as a success: it goes online and uses the online interval.
		if (!server.isActive()) {
			return;
		}
		// Разгребаем все задачи что есть
		boolean repeat;
		// doJobInner returns true after it has processed tasks, so their results are sent at once
		// by the next poll instead of waiting a whole interval.
		do {
			repeat = doJobInner();
		} while (repeat);

		// The flag is reset before throwing, so the next run does not throw again. The base class
		// catches this exception, switches to offline and uses the offline interval.
		if (server.needUpdate()) {
			server.resetNeedUpdate();
			// По запросу от сервера выбрасываем ошибку
			throw new HubServerException(HubResponseResult.NEED_UPDATE);
		}
	}

	private boolean doJobInner() throws HubServerException {
		// Selects Form1 requests that are not yet flagged as sent and already have either an error
		// or a reply.
		List<Form1RequestEntity> form1Tasks = egaisDAO.getForm1Requests(
				"WHERE hub_sent = false AND (error_message is NOT NULL OR reply_data IS NOT NULL)", new Object[0]);
		// Копируем все данные что не ушли в хаб до этого
		taskResults.addAll(form1Tasks.stream().map(TaskResult::of).collect(Collectors.toList()));
		// отправляем новые результаты и получаем новые задачи
		List<Task> tasks = server.poll(taskResults);
		// проставляем признак ушедших в хаб задач
		form1Tasks.forEach(t -> egaisDAO.updateForm1Request(t.setHubSent(true)));
		// только данные что ушли в хаб сейчас можно сбросить
		taskResults.clear();
		// A null or empty task list ends the loop in doJob. Flagging the rows and clearing
		// taskResults happen only after poll returns. If poll throws, the rows stay unflagged and
		// the collected results stay in taskResults.
		if (CollectionUtils.isNotEmpty(tasks)) {
			StatusManager.CLOUD.show(UISkins.STATUS_CLOUD_SYNC);
			// выполняем все задачи и получаем результаты
			taskResults = TaskProcessorFactory.processTasks(tasks, taskEvent -> {
				// устанавливаем новый статус
				Optional.ofNullable(taskEvent.getStatusMessage()).ifPresent(this::showStatus);
				// скрываем статус
				Optional.ofNullable(taskEvent.getRemoveStatus()).ifPresent(statusManager::removeStatus);
				// обновляем данные чека
				if (taskEvent.isUpdateShift()) {
					EventManager.eventBannerUpdate();
				}
			});
			StatusManager.CLOUD.show(UISkins.STATUS_CLOUD_CONNECTED);
			// The results just assigned to taskResults go out in the immediate next poll.
			return true;
		}
		return false;
	}

	private void showStatus(StatusMessage statusMessage) {
		// Both activation statuses are cleared first, so at most one is visible. A null message or
		// a null result type leaves them cleared.
		statusManager.removeStatuses(InfoStatusItem.KEY_ACTIVATION, AlertStatusItem.KEY_ACTIVATION);
		if (statusMessage == null || statusMessage.getResultType() == null) {
			return;
		}
		// Показываем статус лицензии, если есть активная, иначе скрываем
		if (fp.getInfo().getLicenses().values().stream().anyMatch(LicenseInfo::isActive)) {
			StatusManager.LICENSE.show();
		} else {
			StatusManager.LICENSE.hide();
		}

		// SUCCESS shows an info item, and any other result type shows an alert item.
		StatusItem item = statusMessage.getResultType() == TaskResultType.SUCCESS ? InfoStatusItem.KEY_ACTIVATION : AlertStatusItem.KEY_ACTIVATION;
		statusManager.addTemporaryStatus(item, statusMessage.getMessage());
	}

	@Override
	protected Duration getOfflineInterval() {
		return offlineInterval;
	}

	@Override
	protected Duration getOnlineInterval() {
		return onlineInterval;
	}

	@Override
	public boolean isEnable() {
		// The base class checks this before each job. If it returns false, stop() removes the
		// worker and hides the cloud indicator.
		return server.isRegistered();
	}

	@Override
	public void doStop() {
		StatusManager.CLOUD.hide();
	}

	@Override
	protected void doOffline(HubServerException e) {
		StatusManager.CLOUD.show(UISkins.STATUS_CLOUD_DISCONNECTED);
		// e is null when eventOffline caused the switch. The status added here is removed again by
		// doOnline.
		if (e != null && e.getResult().isUnresolvableFailure()) {
			statusManager.addStatus(InfoStatusItem.KABINET_UNRESOLVABLE_FAILURE, e.getMessage());
		}
	}

	@Override
	protected void doOnline() {
		StatusManager.CLOUD.show(UISkins.STATUS_CLOUD_CONNECTED);
		statusManager.removeStatus(InfoStatusItem.KABINET_UNRESOLVABLE_FAILURE);
	}
}
