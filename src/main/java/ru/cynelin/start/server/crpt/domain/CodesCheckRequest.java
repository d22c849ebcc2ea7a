package ru.cynelin.start.server.crpt.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * Online check of a mark code on a CDN host, with the short token and the fiscal drive number.
 */
public class CodesCheckRequest extends ShortKeyRequest<CodesCheckResponse> {
    @JsonProperty("codes")
    private final List<String> codes;
    @JsonProperty("fiscalDriveNumber")
    private final String fiscalDriveNumber;
    @JsonProperty("inn")
    private final String inn;

    public CodesCheckRequest(String baseUrl, String token, String inn, String fiscalDriveNumber, String code) {
        super(CodesCheckResponse.class, baseUrl + "/" + String.format("%s/true-api/codes/check", "v4"), token);
        this.codes = Collections.singletonList(code);
        this.fiscalDriveNumber = fiscalDriveNumber;
        this.inn = inn;
    }

    public List<String> getCodes() {
        return codes;
    }
}
