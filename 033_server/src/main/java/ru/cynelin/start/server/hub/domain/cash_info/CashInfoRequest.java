/*
 * Builds a hub request for the CASH_INFO method, passing BaseRequest the CashInfoResponse type,
 * that method's URL, the hub UUID and the payload.
 */
package ru.cynelin.start.server.hub.domain.cash_info;

import java.util.UUID;

import ru.cynelin.domain.BaseRequest;
import ru.cynelin.start.server.hub.HubMethodMapping;

public class CashInfoRequest extends BaseRequest<CashInfoResponse> {

    public CashInfoRequest(UUID hubUuid, CashInfoRequestData requestData) {
        super(CashInfoResponse.class, HubMethodMapping.CASH_INFO.getUrl(), hubUuid, requestData);
    }
}
