/*
 * Unchecked server error that carries an HTTP status and an optional error code. Constructors that
 * take no status record 200.
 */
package ru.cynelin.server.exceptions;

public class BaseServerException extends RuntimeException {

    private final int httpStatus;

    /**
     * Error code given by the server in its response body, if any.
     */
    private String code;

    public BaseServerException( String message ) {
        // Without an explicit status, getHttpStatus returns 200.
        this( message, 200 );
    }

    public BaseServerException( String message, Throwable cause  ) {
        this( message, 200, cause );
    }

    public BaseServerException( String message, int httpStatus ) {
        super( message );
        this.httpStatus = httpStatus;
    }

    public BaseServerException( String message, int httpStatus, Throwable cause ) {
        super( message, cause );
        this.httpStatus = httpStatus;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns this so the code can be set while throwing, as in throw new BaseServerException(msg,
     * 400).setCode(c).
     */
    public BaseServerException setCode( String code ) {
        this.code = code;
        return this;
    }

}
