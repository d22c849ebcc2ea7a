/*
 * Authorized request that stops one program, its id placed in the path.
 */
package ru.cynelin.loyalty.domain.welcome;

import java.util.UUID;

/**
 * Stops the loyalty program with this id.
 */
public class StopLoyaltyProgramRequest extends AuthorizedRequest<BaseResponse> {

    public StopLoyaltyProgramRequest(String programId, String token, UUID cashUUID, String host) {
        // For id 42 the path after the host is loyalty-programs/42/stop.
        super(BaseResponse.class, host + "loyalty-programs/" + programId + "/stop", token, cashUUID);
    }
}
