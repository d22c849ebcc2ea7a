package ru.cynelin.loyalty.domain.welcome;

import java.util.UUID;

/**
 * The loyalty programs active for the shop (GET).
 */
public class ActiveLoyaltyProgramRequest extends AuthorizedRequest<ActiveLoyaltyProgramResponse> {

    public ActiveLoyaltyProgramRequest(String token, UUID cashUUID, String host) {
        super(ActiveLoyaltyProgramResponse.class, host + "loyalty-programs", token, cashUUID);
    }
}
