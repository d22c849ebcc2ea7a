/*
 * Lists the three outcome kinds a StatusMessage can carry.
 */
package ru.cynelin.start.server.hub.task;

public enum TaskResultType {
    SUCCESS,ERROR,WARNING
}
