/*
 * Carries a service error code next to the HTTP status given to the base class. Code 2048 marks a
 * call to be repeated, and getUserMessage trims the raw message for display.
 */
package ru.cynelin.server.exceptions;

public class EsmServiceException extends BaseServerException {

    private static final int REPEAT_ERROR_CODE = 2048;
    private final int errorCode;

    public EsmServiceException(String message, int errorCode, int httpStatus) {
        super(message, httpStatus);
        this.errorCode = errorCode;
    }

    public boolean isNeedRepeat() {
        return this.errorCode == REPEAT_ERROR_CODE;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getUserMessage() {
        String message = getMessage();

        if (message == null || message.trim().isEmpty()) {
            return "Неизвестная ошибка ЕСМ";
        }

        // Strips a leading prefix and any trailing details, e.g. "error 17: Bad input: [extends:
        // x]" gives "Bad input".
        message = message.replaceFirst("^error\\s+\\d+:\\s*", "");

        int detailsIndex = message.indexOf(": [extends:");
        if (detailsIndex >= 0) {
            message = message.substring(0, detailsIndex);
        }

        return message;
    }
}
