package ru.cynelin.loyalty.domain.welcome.classes;

/**
 * What a purchase does with the customer's bonuses: save (accrue) or spend them.
 */
public enum BonusOperationType {
    SAVE,
    SPEND
}
