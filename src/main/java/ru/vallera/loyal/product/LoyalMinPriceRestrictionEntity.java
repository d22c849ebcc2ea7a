package ru.vallera.loyal.product;

/**
 * Min price restriction: the value is the lowest price, in kopecks.
 */
public class LoyalMinPriceRestrictionEntity extends LoyalBaseRestrictionEntity<Long> {
}
