/*
 * Plain serializable holder for the customer's data and the metadata of the bonus and accumulation
 * programs. Setters return the object so calls can be chained, and any field left unset stays
 * null.
 */
package ru.cynelin.loyalty.domain.welcome.classes;

import java.io.Serializable;

/**
 * The loyalty programs that apply to a customer, with the customer's data.
 */
public class SettingsAvailable implements Serializable {
    /**
     * Java serialization checks this version number when reading a stored copy. Changing the
     * fields without changing the number can make older copies read wrongly.
     */
    private static final long serialVersionUID = 1L;

    private ClientData clientData;
    private BonusLoyaltyMeta bonusLoyaltyMeta;
    private AccumulationsLoyaltyMeta accumulationsLoyaltyMeta;

    public ClientData getClientData() {
        return clientData;
    }

    public SettingsAvailable setClientData(ClientData clientData) {
        this.clientData = clientData;
        return this;
    }

    public BonusLoyaltyMeta getBonusLoyaltyMeta() {
        return bonusLoyaltyMeta;
    }

    public SettingsAvailable setBonusLoyaltyMeta(BonusLoyaltyMeta bonusLoyaltyMeta) {
        this.bonusLoyaltyMeta = bonusLoyaltyMeta;
        return this;
    }

    public AccumulationsLoyaltyMeta getAccumulationsLoyaltyMeta() {
        return accumulationsLoyaltyMeta;
    }

    public SettingsAvailable setAccumulationsLoyaltyMeta(AccumulationsLoyaltyMeta accumulationsLoyaltyMeta) {
        this.accumulationsLoyaltyMeta = accumulationsLoyaltyMeta;
        return this;
    }
}
