/*
 * Builds a bearer-authorized request to "gifts/get". When the card number is not null, it is sent
 * as the "phone" query parameter, so a null card omits that parameter.
 */
package ru.cynelin.loyalty.glavbeer.domain;

import ru.cynelin.domain.BaseRequest;

public class AvailableGiftsRequest extends BaseRequest<AvailableGiftsResponse> {

    public AvailableGiftsRequest(String token, String cardNumber) {
        super(AvailableGiftsResponse.class, "gifts/get");
        if (cardNumber != null) {
            getQueryParameters().put("phone", cardNumber);
        }
        getHeaderParameters().put("Authorization", "Bearer " + token);
    }
}
