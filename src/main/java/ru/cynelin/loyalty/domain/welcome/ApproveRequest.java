/*
 * Approve operation on a calculated purchase, posted to the purchases/approve path of the Welcome
 * loyalty host.
 */
package ru.cynelin.loyalty.domain.welcome;

import java.util.UUID;

import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.loyalty.WelcomeSettings;

/**
 * Approves the calculated purchase: its discounts and bonuses take effect.
 */
public class ApproveRequest extends PurchaseOperationRequest {

    public ApproveRequest(String token, UUID cashUUID, UUID remId, Long fiscalDocumentNumber, String fnNumber) {
        // Host is read from WelcomeSettings at construction, unlike DiscardRequest, which takes it
        // as a parameter.
        super(SettingsManager.getSettings(WelcomeSettings.class).getLoyaltyHost() + "purchases/approve", token, cashUUID, remId, fiscalDocumentNumber, fnNumber);
    }
}
