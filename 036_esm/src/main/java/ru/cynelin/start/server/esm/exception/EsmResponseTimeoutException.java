package ru.cynelin.start.server.esm.exception;

import ru.cynelin.server.exceptions.CRPTException;

/**
 * Ошибка истечения времени ожидания ответа от ЭСМ
 */
public class EsmResponseTimeoutException extends CRPTException {

    /**
     * Serialized form identity; change it only if the serialized form must break.
     */
    private static final long serialVersionUID = -1728911272521450288L;

    /**
     * Takes only a message; no cause or error code is kept.
     */
    public EsmResponseTimeoutException(String message) {
        super(message);
    }
}
