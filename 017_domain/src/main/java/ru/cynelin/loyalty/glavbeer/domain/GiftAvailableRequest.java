/*
 * Gift availability query on "get_surprice_json"; InfoRequest supplies the bearer header and the
 * client phone and barcode parameters.
 */
package ru.cynelin.loyalty.glavbeer.domain;

import ru.cynelin.loyalty.domain.ClientData;

public class GiftAvailableRequest extends InfoRequest<GiftAvailableResponse> {

    public GiftAvailableRequest(String token, ClientData client) {
        super(GiftAvailableResponse.class, "get_surprice_json", token, client);
    }
}
