/*
 * Runtime exception for ESM service failures that can carry a numeric code and a description
 * besides the message; the constructors without a code leave both of them null.
 */
package ru.cynelin.start.server.esm.service;

public class ESMServiceException extends RuntimeException {

    private static final long serialVersionUID = 5198508514964188190L;

    private final Integer code;
    private final String description;

    public ESMServiceException(String message) {
        super(message);
        this.code = null;
        this.description = null;
    }

    public ESMServiceException(String message, Throwable cause) {
        super(message, cause);
        this.code = null;
        this.description = null;
    }

    public ESMServiceException(int code, String message) {
        super(message);
        this.code = code;
        this.description = null;
    }

    public ESMServiceException(int code, String message, String description) {
        super(message);
        this.code = code;
        this.description = description;
    }

    public Integer getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    /**
     * False whenever no code was given, so an exception without a code never matches.
     */
    public boolean hasCode(int expectedCode) {
        return code != null && code == expectedCode;
    }

    @Override
    public String toString() {
        // With code 404, message x and no description this yields ESMServiceException{code=404,
        // message=x}; without a code the standard Throwable format is used.
        return code != null
                ? "ESMServiceException{" +
                "code=" + code +
                ", message=" + getMessage() +
                (description != null ? ", description='" + description + '\'' : "") +
                '}'
                : super.toString();
    }
}
