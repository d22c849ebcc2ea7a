package ru.cynelin.loyalty.domain.welcome;

import java.util.UUID;

/**
 * Discards the calculated purchase (it was not completed).
 */
public class DiscardRequest extends PurchaseOperationRequest {

    public DiscardRequest(String token, UUID cashUUID, UUID remId, String host) {
        super(host + "purchases/discard", token, cashUUID, remId, null, null);
    }
}
