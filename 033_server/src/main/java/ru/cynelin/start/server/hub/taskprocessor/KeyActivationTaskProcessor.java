/*
 * Activates licence keys on the fiscal printer, one hub task at a time, and gives back one result
 * per task. If the printer is not connected, every task fails at once, and no status events or
 * cash info are sent. Otherwise each task's "key" value goes to keyActivation. The printer's
 * licences are read before and after so the status text can name newly added key licences. After
 * the loop, cash info is sent to the hub once.
 */
package ru.cynelin.start.server.hub.taskprocessor;

import static java.util.stream.Collectors.joining;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.LicenseInfo;
import ru.vallera.pos.settings.EgaisSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.start.server.hub.HubServerBridge;
import ru.cynelin.start.server.hub.events.TaskEvent;
import ru.cynelin.start.server.hub.task.StatusMessage;
import ru.cynelin.start.server.hub.task.Task;
import ru.cynelin.start.server.hub.task.TaskResult;

public class KeyActivationTaskProcessor implements TaskProcessor {
	private final static Logger log = LoggerFactory.getLogger(KeyActivationTaskProcessor.class);
	private final EgaisSettings egaisSettings;
	private HubServerBridge hub;
	private FiscalPrinter fp;

	/**
	 * Both fields are set by callbacks once the beans become available, so process must run only
	 * after the printer and hub beans have been delivered.
	 */
	public KeyActivationTaskProcessor() {
		VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, it -> fp = it);
		VikiBundleManager.getBeanWhenAvailable(HubServerBridge.class, it -> hub = it);
		egaisSettings = SettingsManager.getSettings(EgaisSettings.class);
	}

	@Override
	public List<TaskResult> process(List<Task> tasks, Consumer<TaskEvent> eventListener) {
		List<TaskResult> taskResults = new ArrayList<>();

		if (!fp.isConnected()) {
			tasks.forEach(t -> taskResults.add(
					TaskResult.error(t, "Ошибка активации ключа: Нет связи с принтером")));
			return taskResults;
		}

		tasks.forEach(task -> {
			TaskResult taskResult;
			String statusText;

			try {
				// This snapshot is taken before activation so the status filter below can tell
				// which licences the key added, comparing LicenseInfo objects with contains.
				Collection<LicenseInfo> oldLicenses = fp.getInfo().getLicenses().values();
				// findValue searches the whole JSON tree, so a "key" field at any depth is
				// accepted; when none is found the thrown exception becomes this task's error
				// result.
				JsonNode key = task.getData().findValue("key");
				if (key == null) {
					throw new Exception("В задании " + task.getTaskId() + " отсутствуют данные ключа");
				}

				// For a non-text JSON node, textValue gives null, and that null is passed on to
				// keyActivation.
				String keyValue = key.textValue();
				fp.keyActivation(keyValue);

				Collection<LicenseInfo> licenses = fp.getInfo().getLicenses().values();

				// Names only newly appeared Cynelin key licences; if there are none, the generic
				// "activated" text is used.
				statusText = StringUtils.defaultIfBlank(
						licenses.stream()
								.filter(license -> LicenseInfo.CYNELIN_KEY_CODES.contains(license.getCode()) && !oldLicenses.contains(license))
								.map(license -> V.L("Settings.AboutDevice.Licenses.KeyActivated.WithName", license.getCynelinKeyDescription()))
								.collect(joining(", ")),
						V.L("Settings.AboutDevice.Licenses.KeyActivated"));

				// Lists every active licence, not only the new ones; with active licences A and B
				// the result text is "Ключ активирован: A, B", and with none it has no colon
				// suffix.
				String description = licenses.stream()
						.filter(LicenseInfo::isActive)
						.map(LicenseInfo::getDescription)
						.filter(StringUtils::isNotBlank)
						.collect(joining(", "));

				taskResult = TaskResult.success(task, "Ключ активирован" + (isNotBlank(description) ? ": " + description : ""));

				// If the request fails, the error is only logged, the task stays successful and
				// the flag stays unset, so a later activation tries the request again.
				if (fp.getLicenseState(9).isActive() && !egaisSettings.isRequestMRPAssigned()) {
					try {
						hub.requestMRPTables();
						egaisSettings.setRequestMRP(true);
					} catch (Exception e) {
						log.error("Ошибка при запросе таблиц МРЦ для алкоголя в момент активации Дримкас ключа: '{}'", e.getMessage());
					}
				}
			} catch (Exception e) {
				statusText = "Ошибка активации ключа: " + e.getMessage();
				taskResult = TaskResult.error(task, statusText);
			}

			// Each task, whether it succeeds or fails, adds one result and sends one status event,
			// in task order.
			taskResults.add(taskResult);
			StatusMessage statusMessage = new StatusMessage(taskResult.getResult(), statusText);
			eventListener.accept(TaskEvent.ofStatusMessage(statusMessage));
		});

		// Runs once after the loop, even when every task ended in an error.
		hub.sendCashInfo(true);
		return taskResults;
	}


	@Override
	public List<TaskResult> process(List<Task> tasks) {
		// Delegates with a listener that ignores every event.
		return process(tasks, event -> {});
	}
}
