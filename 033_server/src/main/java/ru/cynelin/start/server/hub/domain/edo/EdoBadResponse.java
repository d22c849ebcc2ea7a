/*
 * Holds an error body from an HTTP response. Jackson JsonProperty names bind capitalized keys such
 * as StatusCode and ApiErrorCode to the camel-case fields. Setters return this so a body can be
 * built in one chained expression. toString lists every field for logging.
 */
package ru.cynelin.start.server.hub.domain.edo;

import com.fasterxml.jackson.annotation.JsonProperty;

public class EdoBadResponse {

    @JsonProperty("Details")
    private String details;
    @JsonProperty("AdditionalData")
    private String additionalData;
    /**
     * The numeric codes are Integer rather than int, so they stay null when the key is absent from
     * the body.
     */
    @JsonProperty("ApiErrorCode")
    private Integer apiErrorCode;
    @JsonProperty("CommonDescription")
    private String commonDescription;
    @JsonProperty("StatusCode")
    private Integer statusCode;

    public String getDetails() {
        return details;
    }

    public EdoBadResponse setDetails(String details) {
        this.details = details;
        return this;
    }

    public String getAdditionalData() {
        return additionalData;
    }

    public EdoBadResponse setAdditionalData(String additionalData) {
        this.additionalData = additionalData;
        return this;
    }

    public Integer getApiErrorCode() {
        return apiErrorCode;
    }

    public EdoBadResponse setApiErrorCode(Integer apiErrorCode) {
        this.apiErrorCode = apiErrorCode;
        return this;
    }

    public String getCommonDescription() {
        return commonDescription;
    }

    public EdoBadResponse setCommonDescription(String commonDescription) {
        this.commonDescription = commonDescription;
        return this;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public EdoBadResponse setStatusCode(Integer statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    @Override
    public String toString() {
        // String fields are shown in single quotes and null values print as null, so a missing
        // description reads commonDescription='null'.
        return "BadTobaccoResponse{"
            + "details='" + details + '\''
            + ", additionalData='" + additionalData + '\''
            + ", apiErrorCode=" + apiErrorCode
            + ", commonDescription='" + commonDescription + '\''
            + ", statusCode=" + statusCode
            + '}';
    }
}
