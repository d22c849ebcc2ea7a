/*
 * Builds a hub customer-search request bound to the SEARCH_CUSTOMER URL, wrapping phone, email and
 * card into a SearchCustomerRequestData payload and expecting a SearchCustomerResponse back.
 */
package ru.cynelin.start.server.hub.domain.search_customer;

import java.util.UUID;

import ru.cynelin.domain.BaseRequest;
import ru.cynelin.start.server.hub.HubMethodMapping;

public class SearchCustomerRequest extends BaseRequest<SearchCustomerResponse> {
    public SearchCustomerRequest(UUID requestId, String phone, String email, String card) {
        super(SearchCustomerResponse.class, HubMethodMapping.SEARCH_CUSTOMER.getUrl(), requestId,
                new SearchCustomerRequestData(phone, email, card));
    }
}
