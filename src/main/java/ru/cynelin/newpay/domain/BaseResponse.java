package ru.cynelin.newpay.domain;

/**
 * Error fields shared by the NewPay answers (code, codeError, error): the same API as Yandex Pay's,
 * whose class gives the fields and the texts of the known error codes.
 */
public class BaseResponse extends ru.cynelin.yandex.domain.BaseResponse {
}
