package ru.cynelin.loyalty.domain.welcome;

import java.util.UUID;

import ru.cynelin.domain.BaseRequest;

/**
 * A Welcome request made with the access token (Bearer) on behalf of this cash register (uuid).
 */
public class AuthorizedRequest<T> extends BaseRequest<T> {

    public AuthorizedRequest(Class<T> type, String url, String token, UUID cashUUID) {
        super(type, url, cashUUID);
        getHeaderParameters().put("Authorization", "Bearer " + token);
    }
}
