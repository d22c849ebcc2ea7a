/*
 * Exception that keeps the Request being handled when the failure happened, so a handler can read
 * it back through getRequest; the request may be null.
 */
package ru.cynelin.start.server.erp.exception;

import ru.vallera.pos.CashException;
import ru.cynelin.start.server.erp.domain.Request;

public class ErpConnectorException extends CashException {

    private static final long serialVersionUID = 3803367755189224280L;

    private Request<?> request;

    public ErpConnectorException(Request<?> request, String message) {
        super(message);
        this.request = request;
    }

    public Request<?> getRequest() {
        return request;
    }

}
