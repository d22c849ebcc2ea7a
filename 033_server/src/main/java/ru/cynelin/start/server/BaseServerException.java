/*
 * Unchecked server error that holds an HTTP status next to its message; the constructors without a
 * status store 200.
 */
package ru.cynelin.start.server;

public class BaseServerException extends RuntimeException {
    private final int httpStatus;

    public BaseServerException(String message) {
        this(message, 200);
    }

    public BaseServerException(String message, Throwable cause) {
        this(message, 200, cause);
    }

    public BaseServerException(String message, int httpStatus) {
        super(message);
        this.httpStatus = httpStatus;
    }

    public BaseServerException(String message, int httpStatus, Throwable cause) {
        super(message, cause);
        this.httpStatus = httpStatus;
    }

    public int getHttpStatus() {
        return httpStatus;
    }
}
