package ru.cynelin.start.server.crpt.objects;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One entry of the codes information answer: the code data or an error.
 */
public class CisInfoItem {
    @JsonProperty("cisInfo")
    private CisInfoData cisInfo;
    @JsonProperty("errorMessage")
    private String errorMessage;
    @JsonProperty("errorCode")
    private String errorCode;

    public CisInfoData getCisInfo() {
        return cisInfo;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
