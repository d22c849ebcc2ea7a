/*
 * Extends SaleData with an order id and a client token used by internet payments. Both are plain
 * mutable fields: orderId stays 0 and clientToken stays null until set.
 */
package ru.cynelin.internet;

import ru.vallera.pos.bank.datastruct.SaleData;

public class InternetSaleData extends SaleData {
    /**
     * This fixed value keeps the serialized form of this class recognizable for as long as the
     * number is unchanged.
     */
    private static final long serialVersionUID = -3038990752058308113L;

    private long orderId;
    private String clientToken;

    public long getOrderId() {
        return orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public void setClientToken(String clientToken) {
        this.clientToken = clientToken;
    }

    public String getClientToken() {
        return clientToken;
    }
}
