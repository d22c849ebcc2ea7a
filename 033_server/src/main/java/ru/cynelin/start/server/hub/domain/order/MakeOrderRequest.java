/*
 * Builds the MAKE_ORDER call by packing the order's contact and shop fields into a
 * MakeOrderRequestData, and reads the reply as MakeOrderResponse.
 */
package ru.cynelin.start.server.hub.domain.order;

import java.util.UUID;

import ru.cynelin.domain.BaseRequest;
import ru.cynelin.start.server.hub.HubMethodMapping;

public class MakeOrderRequest extends BaseRequest<MakeOrderResponse> {

    public MakeOrderRequest(UUID requestId, String model, String phone, String tag,
                            String promoCode, String userEmail, String shopInn, String shopOrganization) {

        // The strings pass through by position, so swapping two arguments here would silently send
        // the wrong values.
        super(MakeOrderResponse.class, HubMethodMapping.MAKE_ORDER.getUrl(), requestId,
                new MakeOrderRequestData(model, phone, tag, promoCode, userEmail, shopInn, shopOrganization));
    }
}
