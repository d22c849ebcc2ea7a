/*
 * Unchecked exception with a message and optional cause; callers need no throws clause to
 * propagate it.
 */
package ru.vallera.viki.factory.assembly.fm;

/**
 * Исключения связанные с фискальным принтером
 */
public class FiscalPrinterException extends RuntimeException {

    private static final long serialVersionUID = 2889740958934359590L;

    public FiscalPrinterException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying exception as cause, preserving its stack trace.
     */
    public FiscalPrinterException(String message, Exception cause) {
        super(message, cause);
    }
}
