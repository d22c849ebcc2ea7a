/*
 * Plugin-level failure built on CashException; the Throwable constructor reuses the cause's
 * message as its own.
 */
package ru.cynelin.edo;

import ru.vallera.pos.CashException;

public class EdoException extends CashException {

    private static final long serialVersionUID = 1L;

    public EdoException() {

    }

    public EdoException(Throwable rootCause) {
        super(rootCause.getMessage(), rootCause);
    }

    public EdoException(String message) {
        super(message);
    }

    public EdoException(String message, Exception e) {
        super(message, e);
    }

}
