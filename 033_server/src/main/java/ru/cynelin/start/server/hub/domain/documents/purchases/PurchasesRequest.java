/*
 * Builds a request to the hub's purchases URL that expects a DocumentResponse. The purchase
 * holders are converted to request data while the constructor runs, all with the same
 * optionInfoActivated flag.
 */
package ru.cynelin.start.server.hub.domain.documents.purchases;

import java.util.List;
import java.util.UUID;

import ru.cynelin.domain.BaseRequest;
import ru.cynelin.start.server.hub.HubMethodMapping;
import ru.cynelin.start.server.hub.domain.documents.DocumentResponse;

public class PurchasesRequest extends BaseRequest<DocumentResponse> {

	public PurchasesRequest(UUID instanceId, List<PurchaseHolder> purchases, boolean optionInfoActivated) {
		super(DocumentResponse.class, HubMethodMapping.PURCHASES.getUrl(),
				instanceId, new PurchasesRequestData(purchases, optionInfoActivated));
	}

}
