package ru.cynelin.start.server.hub.domain.mrp;

/**
 * The minimum retail price in kopecks; null or 0 when there is none.
 */
public class MinRetailPriceResponseData {
    private Long price;

    public Long getPrice() {
        return price;
    }
}
