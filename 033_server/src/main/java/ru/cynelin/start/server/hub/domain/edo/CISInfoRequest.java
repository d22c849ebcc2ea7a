/*
 * Builds a hub request for code information on a set of barcodes. It is addressed to the
 * EDO_CIS_INFO URL, is answered by CISInfoResponse, and reuses the disaggregation payload type.
 */
package ru.cynelin.start.server.hub.domain.edo;

import java.util.Collection;
import java.util.UUID;

import ru.cynelin.domain.BaseRequest;
import ru.cynelin.start.server.hub.HubMethodMapping;

public class CISInfoRequest extends BaseRequest<CISInfoResponse> {

    public CISInfoRequest(UUID partnerUUID, Collection<String> barcodes) {
        super(
                CISInfoResponse.class,
                HubMethodMapping.EDO_CIS_INFO.getUrl(),
                partnerUUID,
                new DisaggregationRequestData(barcodes)
        );
    }

}
