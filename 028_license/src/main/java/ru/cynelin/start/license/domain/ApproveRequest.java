/*
 * Request to the approve endpoint carrying the short key and the long key from an activation. The
 * bearer token is set as an Authorization header.
 */
package ru.cynelin.start.license.domain;

import java.util.UUID;

import ru.cynelin.domain.BaseRequest;

public class ApproveRequest extends BaseRequest<ApproveResponse> {

    private static final long serialVersionUID = -1209295504272228209L;

    private final String shortKey;
    private final String longKey;

    public ApproveRequest(String token, UUID uuid, String shortKey, String longKey) {
        super(ApproveResponse.class, "licenses/v1/activate/approve", uuid);
        getHeaderParameters().put("Authorization", "Bearer " + token);
        this.shortKey = shortKey;
        this.longKey = longKey;
    }
}
