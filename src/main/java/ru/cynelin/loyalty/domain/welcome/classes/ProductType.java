package ru.cynelin.loyalty.domain.welcome.classes;

/**
 * Whether a product is sold by weight (SCALABLE) or by piece (COUNTABLE).
 */
public enum ProductType {
    SCALABLE,
    COUNTABLE
}
