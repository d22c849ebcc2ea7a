package ru.cynelin.lottery.domain.objects;

/**
 * Tells a ticket sale from a win payout; new purchase data starts as SALE.
 */
public enum LotteryOperationType {

    /**
     * продажа билета
     */
    SALE,

    /**
     * оплата выигрыша
     */
    PAYMENT
}
