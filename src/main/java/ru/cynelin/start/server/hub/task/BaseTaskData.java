package ru.cynelin.start.server.hub.task;

/**
 * Marks the payload of a hub task.
 */
public interface BaseTaskData {
}
