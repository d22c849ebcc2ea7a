/*
 * Builds a hub request to disaggregate a list of barcodes. It is sent to the EDO_DISAGGREGATION
 * URL with the barcodes wrapped as DisaggregationRequestData, and its answer is read as a
 * DisaggregationResponse.
 */
package ru.cynelin.start.server.hub.domain.edo;

import java.util.List;
import java.util.UUID;

import ru.cynelin.domain.BaseRequest;
import ru.cynelin.start.server.hub.HubMethodMapping;

public class DisaggregationRequest extends BaseRequest<DisaggregationResponse> {

    public DisaggregationRequest(UUID partnerUUID, List<String> barcodes) {
        super(
                DisaggregationResponse.class,
                HubMethodMapping.EDO_DISAGGREGATION.getUrl(),
                partnerUUID,
                new DisaggregationRequestData(barcodes)
        );
    }

}
