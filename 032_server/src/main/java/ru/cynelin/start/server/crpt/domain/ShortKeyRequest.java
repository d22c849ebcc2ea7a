/*
 * Generic request that authenticates by placing the token in the X-API-KEY header.
 */
package ru.cynelin.start.server.crpt.domain;

import ru.cynelin.domain.BaseRequest;

public class ShortKeyRequest<T> extends BaseRequest<T> {
    public ShortKeyRequest(Class<T> type, String url, String token) {
        super(type, url);
        getHeaderParameters().put("X-API-KEY", token);
    }
}
