/*
 * Fixed currency descriptor that PaymentRequest adds to the params of every payment request it
 * builds.
 */
package ru.cynelin.pos.bank.skypos.data;

public class Currency {
    private final int Code = 643;
    private final String Name = "RUB";
    private final int Exp = 2;
}
