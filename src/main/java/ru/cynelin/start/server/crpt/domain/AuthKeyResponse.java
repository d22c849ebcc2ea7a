package ru.cynelin.start.server.crpt.domain;

/**
 * The authorisation challenge: crptUuid and crptData travel as the JSON "uuid" and "data".
 */
public class AuthKeyResponse extends BaseResponse {
    private String crptUuid;
    private String crptData;

    public String getUuid() {
        return crptUuid;
    }

    public String getData() {
        return crptData;
    }

    public AuthKeyResponse setCrptData(String crptData) {
        this.crptData = crptData;
        return this;
    }
}
