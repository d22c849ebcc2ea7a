/*
 * Serializable task made of an id, a request data type and its payload. It has getters only, so no
 * code here assigns the fields.
 */
package ru.cynelin.start.server.kontur_market.data;

import java.io.Serializable;

public class CatalogTask implements Serializable {

    private Long taskId;

    private RequestDataType dataType;
    private KonturMarketData data;

    public Long getTaskId() {
        return taskId;
    }

    public RequestDataType getDataType() {
        return dataType;
    }

    public KonturMarketData getData() {
        return data;
    }
}
