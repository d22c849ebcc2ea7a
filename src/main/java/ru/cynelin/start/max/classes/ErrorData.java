package ru.cynelin.start.max.classes;

/**
 * Error part of a Max answer.
 */
public class ErrorData {
    private String message;
    private String details;

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }
}
