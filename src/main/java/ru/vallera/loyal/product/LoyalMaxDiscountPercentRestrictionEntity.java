package ru.vallera.loyal.product;

/**
 * Max discount restriction: the value is the share of the price that may be discounted.
 */
public class LoyalMaxDiscountPercentRestrictionEntity extends LoyalBaseRestrictionEntity<Double> {
}
