/*
 * Wraps the gift collection returned for AvailableGiftsRequest and hands callers only the gifts
 * that carry a usable product id.
 */
package ru.cynelin.loyalty.glavbeer.domain;

import java.util.Collection;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import ru.cynelin.loyalty.domain.Gift;

public class AvailableGiftsResponse {

    private Collection<Gift> gifts;

    // Подарки без идентификатора товара (пустого или строки "null") отбрасываются
    public Collection<Gift> getGifts() {
        // Builds a new list on every call. For example, product ids "", "  " and "NULL" are
        // dropped, while "A1" is kept.
        return gifts.stream()
                .filter(g -> StringUtils.isNotBlank(g.getProductId()) && !StringUtils.equalsIgnoreCase(g.getProductId(), "null"))
                .collect(Collectors.toList());
    }

}
