package ru.cynelin.start.server.esm.domain;

/**
 * Error body of the ESM control module API.
 */
public class EsmErrorResponse {
    private int errorCode;
    private String errorText;
    private String errorDescription;

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorText() {
        return errorText;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
