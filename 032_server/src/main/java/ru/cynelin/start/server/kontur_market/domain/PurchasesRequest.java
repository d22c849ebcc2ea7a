/*
 * Builds a basic-auth request that sends a list of purchases to the purchases path. It names
 * PurchasesResponse as the type the reply is read into.
 */
package ru.cynelin.start.server.kontur_market.domain;

import java.util.List;
import java.util.UUID;

import ru.cynelin.start.server.kabinet.domain.BasicAuthRequest;
import ru.cynelin.start.server.kontur_market.data.PurchaseData;

public class PurchasesRequest extends BasicAuthRequest<PurchasesResponse> {

    private static final long serialVersionUID = 6958329573488527036L;

    /**
     * Set only in the constructor and returned as the same reference, so later changes to the
     * caller's list show through getPurchases.
     */
    private final List<PurchaseData> purchases;

    public PurchasesRequest(UUID requestId, String userName,
                            String password, List<PurchaseData> purchases) {
        super(PurchasesResponse.class, "kontur.api/v1/purchases", requestId);
        setLogin(userName);
        setPassword(password);
        this.purchases = purchases;
    }

    public List<PurchaseData> getPurchases() {
        return purchases;
    }
}
