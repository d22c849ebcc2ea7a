/*
 * Carries the UUID token and catalog id from a registration reply, with setters that return this
 * so they can be chained.
 */
package ru.cynelin.start.server.kontur_market.domain;

import java.util.UUID;

public class RegisterPosResponse extends BaseResponse {

    private UUID token;
    private String catalogId;

    public UUID getToken() {
        return token;
    }

    public RegisterPosResponse setToken(UUID token) {
        this.token = token;
        return this;
    }

    public String getCatalogId() {
        return catalogId;
    }

    public RegisterPosResponse setCatalogId(String catalogId) {
        this.catalogId = catalogId;
        return this;
    }
}
