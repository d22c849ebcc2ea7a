/*
 * Client lookup on "check_user_json"; InfoRequest fills in the bearer header and the phone and
 * barcode parameters.
 */
package ru.cynelin.loyalty.glavbeer.domain;

import ru.cynelin.loyalty.domain.ClientData;

public class ClientInfoRequest extends InfoRequest<ClientInfoResponse> {

    public ClientInfoRequest(String token, ClientData client) {
        super(ClientInfoResponse.class, "check_user_json", token, client);
    }
}
