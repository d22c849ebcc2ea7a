/*
 * Publishes the log once for each task, sending the hub's returned text as a success result and
 * turning any failure into a warning rather than an error.
 */
package ru.cynelin.start.server.hub.taskprocessor;

import java.util.ArrayList;
import java.util.List;

import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.start.server.hub.HubServerBridge;
import ru.cynelin.start.server.hub.task.Task;
import ru.cynelin.start.server.hub.task.TaskResult;

public class PublishLogTaskProcessor implements TaskProcessor {

	private HubServerBridge hub;

	public PublishLogTaskProcessor() {
		VikiBundleManager.getBeanWhenAvailable(HubServerBridge.class, it -> hub = it);
	}

	@Override
	public final List<TaskResult> process(List<Task> tasks) {
		List<TaskResult> result = new ArrayList<>();
		tasks.forEach(t -> {
			try {
				// Passes three consumers that do nothing and a predicate that returns false for
				// every input.
				String log = hub.publishLog(s -> {}, s -> {}, s -> {}, v -> false);
				result.add(TaskResult.success(t, log));
			} catch (Exception e) {
				result.add(TaskResult.warning(t, "Couldn't save log " + e.getMessage()));
			}
		});
		return result;
	}
}
