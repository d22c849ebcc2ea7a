package ru.cynelin.lottery.domain;

/**
 * Ответ на запрoс отправки клиенту уведомления об операции
 */
public class ResendSmsResponse extends VoidResponse {

}
