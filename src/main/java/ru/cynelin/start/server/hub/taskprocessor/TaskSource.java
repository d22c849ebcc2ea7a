package ru.cynelin.start.server.hub.taskprocessor;

/**
 * Who sent the tasks being processed: the cloud hub (poll) or the ERP (1C over WebSocket).
 */
public enum TaskSource {
    HUB, ERP
}
