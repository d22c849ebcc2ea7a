package ru.cynelin.lottery.domain;

/**
 * Ответ на запрос holdWin
 */
public class HoldWinResponse extends BaseResponse {

    //Уникальный идентификатор операции проведения выплаты (payment)
    private String paymentId;

    /**
     * This id is what SendStatusWinRequest later takes as its paymentId.
     */
    public String getPaymentId() {
        return paymentId;
    }
}
