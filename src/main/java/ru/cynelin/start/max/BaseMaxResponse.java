package ru.cynelin.start.max;

import com.fasterxml.jackson.annotation.JsonIgnore;

import ru.cynelin.start.max.classes.ErrorData;
import ru.cynelin.start.max.classes.Status;

/**
 * Common part of the Max answers: status and, when it is not a success, the error.
 */
public class BaseMaxResponse {
    private Status status;
    private ErrorData error;

    public Status getStatus() {
        return status;
    }

    public ErrorData getError() {
        return error;
    }

    /**
     * The error of this answer as the exception shown to the cashier.
     */
    @JsonIgnore
    public MaxIntegrationException getException() {
        return error == null ? new MaxIntegrationException(String.valueOf(status), null)
                : new MaxIntegrationException(error.getMessage(), error.getDetails());
    }
}
