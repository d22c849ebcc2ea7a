/*
 * Raised when no short token is assigned; its only constructor takes no arguments and passes one
 * fixed message to CashException.
 */
package ru.cynelin.localcrpt.exception;

import ru.vallera.pos.CashException;

/**
 * Исключение, сигнализирующее об отсутствии TOKEN-а.
 *
 */
public class ShortTokenAbsentException extends CashException {

    private static final long serialVersionUID = 2379374442646704594L;

    public ShortTokenAbsentException() {
        super("Short token not assigned");
    }

}
