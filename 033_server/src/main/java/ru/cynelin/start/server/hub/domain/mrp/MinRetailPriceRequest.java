/*
 * Builds the minimum retail price call to the GET_MIN_RETAIL_PRICE URL and reads the reply as
 * MinRetailPriceResponse.
 */
package ru.cynelin.start.server.hub.domain.mrp;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

import ru.vallera.pos.catalog.ProductSpiritsAlcoholTypeEntity;
import ru.cynelin.domain.BaseRequest;
import ru.cynelin.start.server.hub.HubMethodMapping;

public class MinRetailPriceRequest extends BaseRequest<MinRetailPriceResponse> {

    public MinRetailPriceRequest(UUID requestId, @NotNull ProductSpiritsAlcoholTypeEntity vCode,
                                 double alcoholContent, double alcoholVolume) {
        // MinRetailPriceRequestData keeps only the code of the alcohol type entity, not the entity
        // itself. It also records the current zone offset at the moment this request is built.
        super(MinRetailPriceResponse.class, HubMethodMapping.GET_MIN_RETAIL_PRICE.getUrl(), requestId,
                new MinRetailPriceRequestData(vCode, alcoholContent, alcoholVolume));
    }
}
