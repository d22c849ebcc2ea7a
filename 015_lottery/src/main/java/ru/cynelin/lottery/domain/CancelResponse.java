package ru.cynelin.lottery.domain;

/**
 * Результат запрoса регистрации ануляции
 */
public class CancelResponse extends VoidResponse {

}
