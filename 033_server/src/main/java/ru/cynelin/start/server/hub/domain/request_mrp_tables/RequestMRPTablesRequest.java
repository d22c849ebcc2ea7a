/*
 * Builds the hub request for MRP tables, passing BaseRequest only the response class, the
 * REQUEST_MRP_TABLES URL and the request id, with no payload.
 */
package ru.cynelin.start.server.hub.domain.request_mrp_tables;

import java.util.UUID;

import ru.cynelin.domain.BaseRequest;
import ru.cynelin.start.server.hub.HubMethodMapping;

public class RequestMRPTablesRequest extends BaseRequest<RequestMRPTablesResponse> {
    public RequestMRPTablesRequest(UUID requestId) {
        super(RequestMRPTablesResponse.class, HubMethodMapping.REQUEST_MRP_TABLES.getUrl(), requestId);
    }
}
