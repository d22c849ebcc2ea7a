/*
 * Sends tasks to one processor per TaskType, created reflectively when the class loads. Runs of
 * consecutive tasks of the same type go to that processor as one batch. Results are concatenated
 * in input order, and a processor exception becomes one error result per task in its batch.
 */
package ru.cynelin.start.server.hub.taskprocessor;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.start.server.hub.events.TaskEvent;
import ru.cynelin.start.server.hub.task.Task;
import ru.cynelin.start.server.hub.task.TaskResult;
import ru.cynelin.start.server.hub.task.TaskType;
import ru.cynelin.utils.time.StopTimer;

public class TaskProcessorFactory {

    private static final Logger log = LoggerFactory.getLogger(TaskProcessorFactory.class);

    /**
     * Shared static instances, so any state a processor keeps lives across all calls.
     */
    private static final Map<TaskType, TaskProcessor> PROCESSORS = new EnumMap<>(TaskType.class);
    /**
     * Used for types whose processor could not be created. It returns an error result for each
     * task instead of throwing.
     */
    private static final TaskProcessor DEFAULT_PROCESSOR = tasks -> tasks.stream()
            .map(t -> TaskResult.error(t, "Processor for task " + t.getType().name() + " is not implemented"))
            .collect(Collectors.toList());

    static {
        for (TaskType t : TaskType.values()) {
            try {
                // newInstance needs an accessible no-argument constructor. If creation fails, the
                // error is logged and that type stays unmapped.
                PROCESSORS.put(t, t.getProcessorClass().newInstance());
            } catch (InstantiationException | IllegalAccessException e) {
                log.error("Cannot instantiate {}", t.getProcessorClass().getSimpleName(), e);
            }
        }
    }

    /**
     * Calls the listener overload with a listener that ignores every event.
     */
    public static List<TaskResult> processTasks(List<Task> tasks) {
        return processTasks(tasks, t -> {});
    }

    /**
     * Tasks from the given sender (the hub or the ERP), processed the same way.
     */
    public static List<TaskResult> processTasks(TaskSource source, List<Task> tasks, Consumer<TaskEvent> eventListener) {
        // The source is only logged; processing is the same for every source.
        log.debug("Tasks from {}", source);
        return processTasks(tasks, eventListener);
    }

    // выполняем обработку задача с одинаковым после, собранные выше по списку, т.е.:
    // tasks[SET_FEATURE,SET_FEATURE,SET_FEATURE,REGISTRATION,REGISTRATION,SET_FEATURE]
    // будут выполнены как три задачи: первая - три SET_FEATURE, вторая - REGISTRATION
    // третья - SET_FEATURE
    public static List<TaskResult> processTasks(List<Task> tasks, Consumer<TaskEvent> eventListener) {
        List<TaskResult> result = new ArrayList<>();
        log.debug("Start processing {} tasks", tasks.size());
        List<Task> toProcess = new ArrayList<>();
        TaskType previousType = null;
        StopTimer timer = new StopTimer();
        for (Task task : tasks) {
            // A type change flushes the batch collected so far. Example: [A,A,B] gives
            // process(A,[t1,t2]) and then process(B,[t3]). An empty list calls no processor and
            // returns an empty result.
            if (previousType != null && task.getType() != previousType) {
                result.addAll(process(previousType, toProcess, eventListener));
                toProcess = new ArrayList<>();
            }
            toProcess.add(task);
            previousType = task.getType();
        }
        // Flushes the last run, which the loop never flushes itself.
        if (!toProcess.isEmpty()) {
            result.addAll(process(previousType, toProcess, eventListener));
        }
        log.debug("{} tasks processed in {}", result.size(), timer.getElapsedTimeAsString());
        return result;
    }

    private static List<TaskResult> process(TaskType type, List<Task> tasks, Consumer<TaskEvent> eventListener) {
        try {
            // Any exception from the chosen processor turns each task of the batch into an error
            // result carrying that exception.
            return PROCESSORS.getOrDefault(type, DEFAULT_PROCESSOR).process(tasks, eventListener);
        } catch (Exception e) {
            log.error("Cannot process {} because of", tasks, e);
            return tasks.stream().map(t -> TaskResult.error(t, e)).collect(Collectors.toList());
        }
    }
}
