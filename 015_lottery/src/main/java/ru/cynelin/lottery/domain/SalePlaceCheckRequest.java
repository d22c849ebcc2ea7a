/*
 * Sale-point check request: salePlaceInfo goes into the query parameters, and the path is
 * "salesPoints".
 */
package ru.cynelin.lottery.domain;

import ru.cynelin.domain.BaseRequest;

/**
 * Запрос валидации точки продаж
 */
public class SalePlaceCheckRequest extends BaseRequest<SalePlaceCheckResponse> {

    //Реквизиты точки продаж
    public SalePlaceCheckRequest(String salePlaceInfo) {
        super(SalePlaceCheckResponse.class, "salesPoints");
        this.getQueryParameters().put("salePlaceInfo", salePlaceInfo);
    }

}
