/*
 * Wraps an exception's message with a fixed ERROR result, serialized as the data of an error
 * Request.
 */
package ru.cynelin.start.server.erp.domain;

import ru.cynelin.start.server.hub.task.TaskResultType;

public class ExceptionHolder {

    private final TaskResultType result = TaskResultType.ERROR;
    private final String message;

    public ExceptionHolder(Exception e) {
        message = e.getMessage();
    }

}
