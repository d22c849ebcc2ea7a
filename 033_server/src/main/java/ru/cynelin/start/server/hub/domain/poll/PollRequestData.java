/*
 * Wraps the list of task results that goes with a poll. With the private no-argument constructor
 * the list stays null until something fills the field.
 */
package ru.cynelin.start.server.hub.domain.poll;

import java.util.List;

import ru.cynelin.domain.BaseRequestData;
import ru.cynelin.start.server.hub.task.TaskResult;

public class PollRequestData implements BaseRequestData {
    private List<TaskResult> taskResults;

    /**
     * For reading the results the ERP sends back.
     */
    private PollRequestData() {
    }

    /**
     * Stores the caller's list reference itself, so later changes to that list show up here.
     */
    public PollRequestData(List<TaskResult> taskResults) {
        this.taskResults = taskResults;
    }

    public List<TaskResult> getTaskResults() {
        return taskResults;
    }
}
