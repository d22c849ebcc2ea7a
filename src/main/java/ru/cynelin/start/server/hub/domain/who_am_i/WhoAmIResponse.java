/*
 * Hub response whose data is a WhoAmIResponseData; adds nothing to its base.
 */
package ru.cynelin.start.server.hub.domain.who_am_i;

import ru.cynelin.start.server.hub.domain.HubResponseWithData;

public class WhoAmIResponse extends HubResponseWithData<WhoAmIResponseData, WhoAmIResponse> {
}
