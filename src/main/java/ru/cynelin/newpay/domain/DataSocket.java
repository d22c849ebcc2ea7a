package ru.cynelin.newpay.domain;

/**
 * Where the payment result of an operation is pushed (web socket or socket.io server) and the
 * access token; the same fields as Yandex Pay's.
 */
public class DataSocket extends ru.cynelin.yandex.domain.DataSocket {
}
