/*
 * Holds the data for a ticket-cancellation call to the "user/registerTicketCancel" path, answered
 * with CancelResponse. The product code, ticket number and operation id are fixed at construction.
 * The caller supplies the operation id, unlike HoldWinRequest, which generates its own. The
 * sale-place details are the only field that can change afterwards.
 */
package ru.cynelin.lottery.domain;

import ru.cynelin.domain.BaseRequest;

/**
 * Запрос регистрации ануляции
 */
public class CancelRequest extends BaseRequest<CancelResponse> {

    //Признак товара по классификатору ГС1
    private final String productCode;
    //Номер билета
    private final String ticketNumber;
    //Уникальный идентификатор операции (для целей идемпотентности)
    private final String operationId;
    //Реквизиты точки продаж
    private String salePlaceInfo;

    public CancelRequest(String productCode, String ticketNumber, String operationId) {
        super(CancelResponse.class, "user/registerTicketCancel");
        this.productCode = productCode;
        this.ticketNumber = ticketNumber;
        this.operationId = operationId;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getTicketNumber() {
        return ticketNumber;
    }

    public String getSalePlaceInfo() {
        return salePlaceInfo;
    }

    /**
     * Returns this so the call can be chained right after the constructor, e.g. new
     * CancelRequest(code, number, opId).setSalePlaceInfo(info).
     */
    public CancelRequest setSalePlaceInfo(String salePlaceInfo) {
        this.salePlaceInfo = salePlaceInfo;
        return this;
    }

    public String getOperationId() {
        return operationId;
    }

}
