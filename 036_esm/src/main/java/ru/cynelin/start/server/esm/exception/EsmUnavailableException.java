package ru.cynelin.start.server.esm.exception;

import ru.cynelin.server.exceptions.CRPTException;

/**
 * Класc, представляющий ошибку в случае если не удалось соединиться с сервером ЭСМ
 */
public class EsmUnavailableException extends CRPTException {

    /**
     * Serialized form identity; change it only if the serialized form must break.
     */
    private static final long serialVersionUID = -1904005466323917986L;

    /**
     * Takes only a message; no cause or error code is kept.
     */
    public EsmUnavailableException(String message) {
        super(message);
    }
}
