package ru.cynelin.lottery.domain.objects;

/**
 * Whether the win on a ticket has been paid out yet.
 */
public enum LotteryPayStatus {
    /**
     * выигрыш выплачен
     */
    PAYED,
    /**
     * выигрыш еще не выплачен
     */
    NOT_PAYED
}
