/*
 * Reads the type, status and trace id of a purchases reply; getStatus answers from this class's
 * own field rather than from the parent.
 */
package ru.cynelin.start.server.kontur_market.domain;

public class PurchasesResponse extends BaseResponse {

    private String type;
    private Integer status;
    private String traceId;

    public String getType() {
        return type;
    }

    @Override
    public Integer getStatus() {
        return status;
    }

    public String getTraceId() {
        return traceId;
    }
}
