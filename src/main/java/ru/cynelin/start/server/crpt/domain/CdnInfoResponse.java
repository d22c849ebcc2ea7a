/*
 * Lists the CDN hosts the service reports, together with the inherited error fields.
 */
package ru.cynelin.start.server.crpt.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import ru.cynelin.start.server.crpt.objects.CdnInfo;

public class CdnInfoResponse extends BaseResponse {
    /**
     * Filled from the JSON array "hosts". It starts empty, so a reply without that key gives an
     * empty list, not null.
     */
    @JsonProperty("hosts")
    private List<CdnInfo> cdnInfoList = new ArrayList<>();

    public List<CdnInfo> getCdnInfoList() {
        return cdnInfoList;
    }

    public CdnInfoResponse setCdnInfoList(List<CdnInfo> cdnInfoList) {
        this.cdnInfoList = cdnInfoList;
        return this;
    }
}
