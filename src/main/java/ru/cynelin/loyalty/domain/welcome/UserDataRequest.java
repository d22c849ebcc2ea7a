package ru.cynelin.loyalty.domain.welcome;

import java.util.UUID;

import ru.cynelin.domain.BaseRequest;

/**
 * Asks the cabinet for the loyalty login of the owner of this cash register (by its licence UUID).
 */
public class UserDataRequest extends BaseRequest<UserDataResponse> {

    public UserDataRequest(UUID cashUUID, String kabinetHost) {
        super(UserDataResponse.class, kabinetHost + "cash/loyalty-credentials", cashUUID);
    }
}
