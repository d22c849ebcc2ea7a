/*
 * Two results of checking a ticket: winning or not winning.
 */
package ru.cynelin.lottery.domain.objects;

public enum LotteryTicketStatus {
    /**
     * выигрышный
     */
    WIN,
    /**
     * проигрышный
     */
    NOT_WIN
}
