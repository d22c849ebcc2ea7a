/*
 * Maps the JSON keys of a code check reply onto fields and adds the inherited error fields.
 */
package ru.cynelin.start.server.crpt.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import ru.cynelin.start.server.crpt.objects.CheckCodeInfo;

/**
 * The answer of a code check: the checked codes and the request identity (id, time, instance,
 * version) the receipt must carry.
 */
public class CodesCheckResponse extends BaseResponse {
    @JsonProperty("reqId")
    private String reqId;
    @JsonProperty("reqTimestamp")
    private String reqTimestamp;
    /**
     * The JSON key "isCheckedOffline" fills this field, and an absent key leaves it false.
     */
    @JsonProperty("isCheckedOffline")
    private boolean checkedOffline;
    @JsonProperty("inst")
    private String inst;
    @JsonProperty("version")
    private String version;
    /**
     * Starts empty, so a reply without "codes" yields an empty list.
     */
    @JsonProperty("codes")
    private List<CheckCodeInfo> codes = new ArrayList<>();

    public CodesCheckResponse() {
    }

    /**
     * Builds a reply in code. inst and version stay null.
     */
    public CodesCheckResponse(String reqId, String reqTimestamp, boolean checkedOffline, List<CheckCodeInfo> codes) {
        this.reqId = reqId;
        this.reqTimestamp = reqTimestamp;
        this.checkedOffline = checkedOffline;
        this.codes = codes;
    }

    public String getReqId() {
        return reqId;
    }

    public String getReqTimestamp() {
        return reqTimestamp;
    }

    public boolean isCheckedOffline() {
        return checkedOffline;
    }

    public String getInst() {
        return inst;
    }

    public String getVersion() {
        return version;
    }

    public List<CheckCodeInfo> getCodes() {
        // An explicit null from JSON is answered with a fresh empty list that is not stored, so
        // adding to it changes nothing here.
        return codes == null ? new ArrayList<>() : codes;
    }
}
