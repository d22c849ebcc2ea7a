package ru.cynelin.loyalty.domain.welcome;

import java.util.UUID;

import ru.cynelin.loyalty.domain.welcome.classes.PurchaseData;

/**
 * The customer's loyalty data, for the customer of the purchase (with or without its positions).
 */
public class ClientInfoRequest extends AuthorizedRequest<ClientInfoResponse> {
    private final PurchaseData purchase;

    public ClientInfoRequest(String token, UUID cashUUID, PurchaseData purchase, String host) {
        super(ClientInfoResponse.class, host + "clients/info", token, cashUUID);
        this.purchase = purchase;
    }

    public PurchaseData getPurchase() {
        return purchase;
    }
}
