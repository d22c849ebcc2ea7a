/*
 * Exception type that hands a message and an HTTP status code up to CRPTException, so a failed
 * database query can be reported with a response code.
 */
package ru.cynelin.localcrpt.exception;

import ru.cynelin.server.exceptions.CRPTException;

/**
 * Исключение, выбрасываемое при ошибках на запросы к бд сервера ЛЧЗ.
 *
 */
public class ConfiguredLocalCRPTDatabaseException extends CRPTException {

    private static final long serialVersionUID = -4278347215967839381L;

    public ConfiguredLocalCRPTDatabaseException(String mess, int httpCode) {
        super(mess, httpCode);
    }

    /**
     * Also forwards the systemError flag to the base class unchanged.
     */
    public ConfiguredLocalCRPTDatabaseException(String mess, int httpCode, boolean systemError) {
        super(mess, httpCode, systemError);
    }

}
