/*
 * A hub response whose data part holds the customer search result.
 */
package ru.cynelin.start.server.hub.domain.search_customer;

import ru.cynelin.start.server.hub.domain.HubResponseWithData;

public class SearchCustomerResponse extends HubResponseWithData<SearchCustomerResponseData, SearchCustomerResponse> {
}
