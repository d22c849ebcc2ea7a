package ru.cynelin.start.server.crpt.domain;

/**
 * The list of CDN hosts for code checks, asked of the CDN base URL with the short token.
 */
public class CdnInfoRequest extends ShortKeyRequest<CdnInfoResponse> {
    public CdnInfoRequest(String baseUrl, String token) {
        super(CdnInfoResponse.class, baseUrl + "/" + String.format("%s/true-api/cdn/info", "v4"), token);
    }
}
