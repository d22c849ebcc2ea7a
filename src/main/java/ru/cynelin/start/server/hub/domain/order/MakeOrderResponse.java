/*
 * The hub's answer to an order, with no fields beyond HubBaseResponse.
 */
package ru.cynelin.start.server.hub.domain.order;

import ru.cynelin.start.server.hub.domain.HubBaseResponse;

public class MakeOrderResponse extends HubBaseResponse {
}
