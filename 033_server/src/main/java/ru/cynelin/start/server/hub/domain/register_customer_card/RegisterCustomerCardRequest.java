/*
 * Builds the REGISTER_CUSTOMER_CARD call from a phone and a card. The reply is read as
 * SearchCustomerResponse, the response type from the search_customer package.
 */
package ru.cynelin.start.server.hub.domain.register_customer_card;

import java.util.UUID;

import ru.cynelin.domain.BaseRequest;
import ru.cynelin.start.server.hub.HubMethodMapping;
import ru.cynelin.start.server.hub.domain.search_customer.SearchCustomerResponse;

public class RegisterCustomerCardRequest extends BaseRequest<SearchCustomerResponse> {

    public RegisterCustomerCardRequest(UUID requestId, String phone, String card) {
        super(SearchCustomerResponse.class, HubMethodMapping.REGISTER_CUSTOMER_CARD.getUrl(), requestId,
                new RegisterCustomerCardRequestData(phone, card));
    }
}
