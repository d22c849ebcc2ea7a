package ru.cynelin.lottery.domain;

import ru.cynelin.domain.BaseRequest;
import ru.cynelin.lottery.domain.objects.LotteryPaymentStatus;

/**
 * Запрос установки статуса выплаты
 */
public class SendStatusWinRequest extends BaseRequest<SendStatusWinResponse> {

    // уникальный идентификатор выплаты (paymentId, полученный ранее в holdWin)
    private final String paymentId;

    // уникальный идентификатор операции (для целей идемпотентности)
    private final String operationId;

    //  статус выплаты
    private final LotteryPaymentStatus paymentStatus;

    // Данные места выплаты
    private final String payPlaceInfo;

    /**
     * The parameter order differs from the field order, and salePlaceInfo is stored as
     * payPlaceInfo. paymentId should be the one returned in HoldWinResponse. The caller supplies
     * operationId.
     */
    public SendStatusWinRequest(String salePlaceInfo, String operationId, String paymentId, LotteryPaymentStatus paymentStatus) {
        super(SendStatusWinResponse.class, "lottery/sendPaymentStatus");
        this.paymentId = paymentId;
        this.operationId = operationId;
        this.paymentStatus = paymentStatus;
        this.payPlaceInfo = salePlaceInfo;
    }

}
