/*
 * Common base for requests that identify a client. It adds the bearer token header and copies the
 * client's phone and card number into query parameters when each one is present.
 */
package ru.cynelin.loyalty.glavbeer.domain;

import org.apache.commons.lang3.StringUtils;

import ru.cynelin.domain.BaseRequest;
import ru.cynelin.loyalty.domain.ClientData;

public class InfoRequest<T> extends BaseRequest<T> {

    public InfoRequest(Class<T> responseClazz, String url, String token, ClientData client) {
        super(responseClazz, url);

        getHeaderParameters().put("Authorization", "Bearer " + token);

        // The client must not be null, because it is dereferenced here. Every leading plus sign is
        // stripped, so "+123" becomes "123".
        if (client.getPhone() != null) {
            getQueryParameters().put("phone", StringUtils.stripStart(client.getPhone(),"+"));
        }
        if (client.getCardNumber() != null) {
            getQueryParameters().put("barcode", client.getCardNumber());
        }
    }

}
