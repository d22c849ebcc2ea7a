/*
 * Builds a request carrying the data string and an optional mrdToken flag, addressed to the
 * permissive-access path under the given base URL, so baseUrl must not end with a slash.
 */
package ru.cynelin.start.server.crpt.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import ru.cynelin.domain.BaseRequest;

public class PermissiveAccessRequest extends BaseRequest<PermissiveAccessResponse> {

    @JsonProperty("data")
    private final String data;

    @JsonProperty("mrdToken")
    private Boolean mrdToken;

    public PermissiveAccessRequest(String baseUrl, String data, boolean mrdToken) {
        super(PermissiveAccessResponse.class, baseUrl + "/" + String.format("%s/true-api/auth/permissive-access", "v3"));
        this.data = data;
        // Passing false leaves mrdToken null rather than false.
        if (mrdToken) {
            this.mrdToken = true;
        }
    }
}
