/*
 * A hub response whose data part lists the products found.
 */
package ru.cynelin.start.server.hub.domain.search_product;

import ru.cynelin.start.server.hub.domain.HubResponseWithData;

public class SearchProductResponse extends HubResponseWithData<SearchProductResponseData, SearchProductResponse> {
}
