/*
 * Contract for handling a batch of tasks and returning their results. The listener overload by
 * default ignores the listener and delegates.
 */
package ru.cynelin.start.server.hub.taskprocessor;

import java.util.List;
import java.util.function.Consumer;

import ru.cynelin.start.server.hub.events.TaskEvent;
import ru.cynelin.start.server.hub.task.Task;
import ru.cynelin.start.server.hub.task.TaskResult;

public interface TaskProcessor {

    default List<TaskResult> process(List<Task> tasks, Consumer<TaskEvent> eventListener) {
        return process(tasks);
    }

    List<TaskResult> process(List<Task> tasks);
}
