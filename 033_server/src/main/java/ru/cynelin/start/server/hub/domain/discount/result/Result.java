package ru.cynelin.start.server.hub.domain.discount.result;

import ru.cynelin.start.server.hub.domain.ResultType;

/**
 * How a discount is calculated (type) and its size (value). DiscountDataFactory maps these onto
 * percent, sum or fixed price.
 */
public class Result {
    private ResultType type;
    private Long value;

    public ResultType getType() {
        return type;
    }

    public Long getValue() {
        return value;
    }
}
