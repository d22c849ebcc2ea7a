package ru.cynelin.lottery.domain;

/**
 * Результат запроса валидации точки продаж
 */
public class SalePlaceCheckResponse extends VoidResponse {

}
