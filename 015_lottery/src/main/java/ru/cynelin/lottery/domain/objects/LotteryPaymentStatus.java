/*
 * Two payment outcome values, OK and CANCEL, with no extra data.
 */
package ru.cynelin.lottery.domain.objects;

public enum LotteryPaymentStatus {
    OK,
    CANCEL
}
