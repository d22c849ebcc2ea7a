package ru.cynelin.loyalty.domain.welcome;

import java.util.UUID;

import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.loyalty.WelcomeSettings;
import ru.cynelin.loyalty.domain.welcome.classes.PurchaseData;

/**
 * Calculates the discounts and bonuses of a purchase; the answer carries the purchase id (remId)
 * that approve, refund and discard name.
 */
public class CalculationRequest extends AuthorizedRequest<CalculationResponse> {
    private final PurchaseData purchase;

    public CalculationRequest(String token, UUID cashUUID, PurchaseEntity purchase, String fnNumber) {
        super(CalculationResponse.class, SettingsManager.getSettings(WelcomeSettings.class).getLoyaltyHost() + "purchases/calculate", token, cashUUID);
        this.purchase = PurchaseData.fromPurchase(purchase, fnNumber);
    }

    public PurchaseData getPurchase() {
        return purchase;
    }
}
