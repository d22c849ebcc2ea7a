package ru.cynelin.start.server.crpt.domain;

/**
 * Health check of one CDN host; its answer time is the host's latency.
 */
public class CheckHealthRequest extends ShortKeyRequest<CheckHealthResponse> {
    public CheckHealthRequest(String baseUrl, String token) {
        super(CheckHealthResponse.class, baseUrl + "/" + String.format("%s/true-api/cdn/health/check", "v4"), token);
    }
}
