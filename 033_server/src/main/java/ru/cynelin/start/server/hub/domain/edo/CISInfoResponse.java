/*
 * Hub response whose data is a list of CISInfo entries, paired with CISInfoRequest.
 */
package ru.cynelin.start.server.hub.domain.edo;

import java.util.List;

import ru.cynelin.start.server.hub.domain.CISInfo;
import ru.cynelin.start.server.hub.domain.HubResponseWithData;

public class CISInfoResponse extends HubResponseWithData<List<CISInfo>, CISInfoResponse> {
}
