package ru.cynelin.lottery.domain;

import ru.cynelin.domain.BaseRequest;

/**
 * Запрос отправки клиенту уведомления об операции
 */
public class ResendSmsRequest extends BaseRequest<ResendSmsResponse> {

    //Номер билета
    public ResendSmsRequest(String ticketNumber) {
        // The ticket number goes as a query parameter. The response adds no fields to the base
        // response.
        super(ResendSmsResponse.class, "user/resendSms");
        getQueryParameters().put("ticketNumber", ticketNumber);
    }

}
