package ru.cynelin.start.server.dadata.domain;

/**
 * The error body of DaData.
 */
public class DaDataErrorResponse {
    private String message;

    public String getMessage() {
        return message;
    }
}
