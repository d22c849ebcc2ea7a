package ru.cynelin.start.server.hub.domain.poll;

import java.util.List;

import ru.cynelin.start.server.hub.task.Task;

/**
 * The tasks handed out by the hub (or sent to the ERP) on a poll.
 */
public class PollResponseData {
    private List<Task> tasks;

    public List<Task> getTasks() {
        return tasks;
    }

    public PollResponseData setTasks(List<Task> tasks) {
        this.tasks = tasks;
        return this;
    }
}
