/*
 * Holds a ticket number, its verification code and its prize amount for verifying a ticket.
 * Setters return this, so all three values can be set in one chained call.
 */
package ru.cynelin.lottery.domain.objects;

import java.math.BigDecimal;

/**
 * Структура "Данные по лотерейному билету для верификации"
 */
public class LotteryTicket {
    /**
     * НомерЛотерейногоБилета
     */
    private String ticketNumber;

    /**
     * КодВерификации
     */
    private String verificationCode;

    /**
     * Выигрыш
     */
    private BigDecimal ticketPrize;

    public String getTicketNumber() {
        return ticketNumber;
    }

    public LotteryTicket setTicketNumber(String ticketNumber) {
        this.ticketNumber = ticketNumber;
        return this;
    }

    public String getVerificationCode() {
        return verificationCode;
    }

    public LotteryTicket setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
        return this;
    }

    /**
     * Returned exactly as stored, without the two-decimal rounding that LotteryProduct applies to
     * its amounts.
     */
    public BigDecimal getTicketPrize() {
        return ticketPrize;
    }

    public LotteryTicket setTicketPrize(BigDecimal ticketPrize) {
        this.ticketPrize = ticketPrize;
        return this;
    }
}
