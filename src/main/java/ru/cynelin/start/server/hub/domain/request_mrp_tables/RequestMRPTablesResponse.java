/*
 * The hub's answer to an MRP tables request; it adds nothing to HubBaseResponse.
 */
package ru.cynelin.start.server.hub.domain.request_mrp_tables;

import ru.cynelin.start.server.hub.domain.HubBaseResponse;

public class RequestMRPTablesResponse extends HubBaseResponse {
}
