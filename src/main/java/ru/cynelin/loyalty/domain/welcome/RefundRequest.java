/*
 * Refund operation on the purchase named by remId, sent with its fiscal document and FN numbers to
 * purchases/refund.
 */
package ru.cynelin.loyalty.domain.welcome;

import java.util.UUID;

import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.loyalty.WelcomeSettings;

/**
 * Refunds the purchase: its discounts and bonuses are reversed.
 */
public class RefundRequest extends PurchaseOperationRequest {

    public RefundRequest(String token, UUID cashUUID, UUID remId, Long fiscalDocumentNumber, String fnNumber) {
        // Host comes from WelcomeSettings when the request is built, not from a parameter.
        super(SettingsManager.getSettings(WelcomeSettings.class).getLoyaltyHost() + "purchases/refund", token, cashUUID, remId, fiscalDocumentNumber, fnNumber);
    }
}
