/*
 * Request type whose response is parsed into ComProxyInfoData; it only passes the response class
 * and host to BaseRequest.
 */
package ru.cynelin.start.services.comproxy.info.domain;

import ru.cynelin.domain.BaseRequest;

public class ComProxyInfoRequest extends BaseRequest<ComProxyInfoData> {
    public ComProxyInfoRequest(Class<ComProxyInfoData> responseClass, String host) {
        super(responseClass, host);
    }
}
