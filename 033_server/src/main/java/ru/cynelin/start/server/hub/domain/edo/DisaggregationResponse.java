/*
 * Hub response whose data is a DisaggregationResponseData, paired with DisaggregationRequest.
 */
package ru.cynelin.start.server.hub.domain.edo;

import ru.cynelin.start.server.hub.domain.HubResponseWithData;

public class DisaggregationResponse extends HubResponseWithData<DisaggregationResponseData, DisaggregationResponse> {
}
