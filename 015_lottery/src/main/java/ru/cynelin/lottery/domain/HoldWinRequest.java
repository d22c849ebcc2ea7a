/*
 * Builds a payout-hold request for the "lottery/holdWin" path, answered with HoldWinResponse. One
 * request always carries exactly one ticket, made from a ticket number, a verification code and a
 * prize amount. The operation id is generated inside the constructor rather than passed in. The
 * pay-place details can be added afterwards through a chained setter.
 */
package ru.cynelin.lottery.domain;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import ru.cynelin.domain.BaseRequest;
import ru.cynelin.lottery.LotteryConst;
import ru.cynelin.lottery.domain.objects.LotteryTicket;

/**
 * Запрос перевода в статус "Выплата проводится"
 */
public class HoldWinRequest extends BaseRequest<HoldWinResponse> {

    // билеты, по которым производится выплата
    private final List<LotteryTicket> tickets;

    // уникальный идентификатор операции (для целей идемпотентности)
    private final String operationId;

    // Данные места выплаты
    private String payPlaceInfo;
    // Информация о пользователе, произведшем выплату
    private String userInfo;

    public HoldWinRequest(String userInfo, String ticketNumber, String verificationCode, BigDecimal ticketPrize) {
        super(HoldWinResponse.class, "lottery/holdWin");
        // The id is produced once per instance, so two instances built with the same arguments
        // still carry the ids they got separately from generateOperationId.
        this.operationId = LotteryConst.generateOperationId();
        this.userInfo = userInfo;
        // Collections.singletonList returns a fixed one-element list, so calling add or remove on
        // the list from getTickets throws UnsupportedOperationException.
        this.tickets = Collections.singletonList(new LotteryTicket()
                .setTicketNumber(ticketNumber)
                .setVerificationCode(verificationCode)
                .setTicketPrize(ticketPrize));
    }

    public List<LotteryTicket> getTickets() {
        return tickets;
    }
    public String getOperationId() {
        return operationId;
    }

    public String getPayPlaceInfo() {
        return payPlaceInfo;
    }
    public HoldWinRequest setPayPlaceInfo(String payPlaceInfo) {
        this.payPlaceInfo = payPlaceInfo;
        return this;
    }
}
