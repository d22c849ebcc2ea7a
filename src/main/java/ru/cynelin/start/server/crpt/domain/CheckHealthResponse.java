/*
 * Holds a host's average answer time in milliseconds, together with the inherited code and
 * description.
 */
package ru.cynelin.start.server.crpt.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CheckHealthResponse extends BaseResponse {
    @JsonProperty("avgTimeMs")
    private Integer avgTimeMs;

    public CheckHealthResponse() {
    }

    /**
     * Builds an answer in code, setting the inherited description and code through their setters.
     */
    public CheckHealthResponse(int avgTimeMs, String description, int code) {
        this.avgTimeMs = avgTimeMs;
        setDescription(description);
        setCode(code);
    }

    public Integer getAvgTimeMs() {
        return avgTimeMs;
    }
}
