/*
 * Implements ErpConnector without doing anything. Every query returns false or null, and every
 * setter and sending method has an empty body, so calls succeed but nothing is stored or sent.
 */
package ru.cynelin.start.server.crpt.remote;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import ru.vallera.pos.expirable.HubSendingDocument;
import ru.cynelin.domain.BaseRequest;
import ru.cynelin.domain.BaseRequestData;
import ru.cynelin.server.ConnectionType;
import ru.cynelin.start.server.erp.ErpConnector;
import ru.cynelin.start.server.erp.StatusListener;
import ru.cynelin.start.server.hub.domain.HubBaseResponse;

public class ErpConnectorStub implements ErpConnector {
    public boolean isActive() {
        return false;
    }

    public void setActive(boolean active) {

    }

    public boolean isRegistered() {
        return false;
    }

    /**
     * Reports false for both isRegistered and isNotRegistered, so code branching on either sees
     * neither state.
     */
    public boolean isNotRegistered() {
        return false;
    }

    /**
     * Returns null for any request and never calls isInterruptedCallback, so callers receive null.
     */
    public <T extends HubBaseResponse, R extends BaseRequest<T>> T processTasks(R request, Predicate<ErpConnector> isInterruptedCallback) {
        return null;
    }

    public UUID getErpUUID() {
        return null;
    }

    public void setErpUUID(UUID s) {

    }

    public JsonNode prepareData(BaseRequestData requestData) {
        return null;
    }

    /**
     * No connection type is ever held, since setConnectionType discards its value.
     */
    public ConnectionType getConnectionType() {
        return null;
    }

    public void setConnectionType(ConnectionType value) {

    }

    public void setStatusListener(StatusListener statusListener) {

    }

    public void sendDocumentsAndCounters(boolean isShiftClose) {

    }

    @Override
    public void sendInvoice(HubSendingDocument document, Consumer<HubSendingDocument> consumer) {

    }

    public void sendProducts() {

    }

    public boolean isByClosedShifts() {
        return false;
    }

    public void setByClosedShifts(boolean value) {

    }
}
