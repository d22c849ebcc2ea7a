/*
 * A hub response whose data part holds a minimum retail price in kopecks.
 */
package ru.cynelin.start.server.hub.domain.mrp;

import ru.cynelin.start.server.hub.domain.HubResponseWithData;

public class MinRetailPriceResponse extends HubResponseWithData<MinRetailPriceResponseData, MinRetailPriceResponse> {
}
