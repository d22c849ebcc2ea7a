/*
 * Maps the local module's reply to a code check. It holds request metadata, a description, a
 * numeric code and the array read from "codes". Callers read only the first entry through
 * getCisInfoData.
 */
package ru.cynelin.start.server.localcrpt.domain;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

public class GetCisFromDatabaseResponse {

    /**
     * Reading accepts either "reqId" or "regId" as the key for this field.
     */
    @JsonAlias({"reqId", "regId"})
    private String reqId;
    private Long reqTimestamp;
    private String description;
    @JsonProperty("codes")
    private CisInfoData[] cisInfoData = {new CisInfoData()};
    private int code;
    private String version;
    private String inst;

    public GetCisFromDatabaseResponse() {
    }

    public String getReqId() {
        return reqId;
    }

    public void setReqId(String reqId) {
        this.reqId = reqId;
    }

    public Long getReqTimestamp() {
        return reqTimestamp;
    }

    public void setReqTimestamp(Long reqTimestamp) {
        this.reqTimestamp = reqTimestamp;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns element 0 only; if "codes" arrives as an empty array, the indexing throws, and if it
     * arrives as null, the call throws NullPointerException.
     */
    public CisInfoData getCisInfoData() {
        return cisInfoData[0];
    }

    public void setCisInfoData(CisInfoData[] cisInfoData) {
        this.cisInfoData = cisInfoData;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getVersion() {
        return version;
    }

    public String getInst() {
        return inst;
    }

    @Override
    public String toString() {
        // Uses Arrays.toString so every entry of the codes array is printed, not just the first.
        return "GetCisFromDatabaseResponse:" +
                "\n{" +
                "\n       reqId='" + reqId + '\'' +
                ",\n       reqTimestamp=" + reqTimestamp +
                ",\n       inst='" + inst + '\'' +
                ",\n       version='" + version + '\'' +
                ",\n       description='" + description + '\'' +
                ",\n       cisInfoData=" + Arrays.toString(cisInfoData) +
                ",\n       code=" + code +
                "\n" +
                '}';
    }
}
