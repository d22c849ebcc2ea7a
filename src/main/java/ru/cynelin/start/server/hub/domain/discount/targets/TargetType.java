/*
 * The target kinds; PRODUCTS is also the Jackson subtype name of ProductsTarget.
 */
package ru.cynelin.start.server.hub.domain.discount.targets;

public enum TargetType {
    PRODUCTS
}
