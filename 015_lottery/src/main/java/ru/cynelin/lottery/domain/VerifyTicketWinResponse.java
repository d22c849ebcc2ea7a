/*
 * Holds the result of a win check: ticket status, payout status, prize and phone. Jackson fills
 * these fields. productDescription is left out of JSON and is set locally through its fluent
 * setter. getTicketPrizeLong gives the prize as a long for callers that need an integer amount.
 */
package ru.cynelin.lottery.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;
import java.util.Optional;

import ru.vallera.utils.BigDecimalConverter;
import ru.cynelin.lottery.domain.objects.LotteryPayStatus;
import ru.cynelin.lottery.domain.objects.LotteryTicketStatus;

/**
 * Результат запроса выигрыша
 */
public class VerifyTicketWinResponse extends BaseResponse {

    // признак продукта по классификатору ГС1
    private String productCode;
    // номер билета короткий
    private String ticketNumber;
    // статус билета
    private LotteryTicketStatus ticketStatus;
    // статус выплаты.
    private LotteryPayStatus payStatus;

    //Сумма выигрыша
    private BigDecimal ticketPrize;

    //Номер телефона
    private String phoneNumber;

    @JsonIgnore
    private String productDescription;

    public String getProductCode() {
        return productCode;
    }

    public String getTicketNumber() {
        return ticketNumber;
    }

    public LotteryTicketStatus getTicketStatus() {
        return ticketStatus;
    }

    public LotteryPayStatus getPayStatus() {
        return payStatus;
    }

    public BigDecimal getTicketPrize() {
        return ticketPrize;
    }

    /**
     * Returns 0 when ticketPrize is null. Any other value goes through
     * BigDecimalConverter.convertMoney.
     */
    @JsonIgnore
    public long getTicketPrizeLong() {
        return Optional.ofNullable(ticketPrize).map(BigDecimalConverter::convertMoney).orElse(0L);
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public VerifyTicketWinResponse setProductDescription(String productDescription) {
        this.productDescription = productDescription;
        return this;
    }
}
