/*
 * Common response shape carrying a data type, a code, a numeric codeError and an error text.
 * getError prefers the server's text and otherwise maps codeError to a fixed message.
 * YandexPayServerHelper parses bodies into this type to decide whether a call failed and what
 * message to raise, both on a non-200 status and on a non-zero codeError.
 */
package ru.cynelin.yandex.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class BaseResponse {

    private DataType dataType;
    private Integer code;

    /**
     * Bound explicitly to the JSON property codeError.
     */
    @JsonProperty("codeError")
    private Integer codeError;

    private String error;

    public DataType getDataType() {
        return dataType;
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public Integer getCodeError() {
        return codeError;
    }

    public void setCodeError(Integer codeError) {
        this.codeError = codeError;
    }

    public String getError() {
        // Blank text such as "  " is ignored in favour of the code table. With neither text nor a
        // code, the result is null, so callers may build exceptions with a null message.
        if (StringUtils.isNotBlank(error)) {
            return error;
        } else if (codeError == null) {
            return null;
        }

        // Example: with error blank and codeError 454, the token-expired message is returned; an
        // unlisted code such as 500 gives the generic unknown-error message. Code 0 also falls to
        // the default, although the server helper treats 0 as success.
        switch (codeError) {
            case 100:
                return "\"Невозможно создать операцию\": Не работает сервис или банк эквайер";
            case 101:
                return "Операция не найдена";
            case 103:
                return "\"Операция в статусе возврата\": В данный момент по этой операции производится возврат денежных средств";
            case 105:
                return "\"Сумма возврата превышает стоимость операции\": Сумма всех возвратов или текущего возврата превышает сумму исходной операции";
            case 106:
                return "Невозможно отменить операцию. Операция успешно оплачена";
            case 403:
                return "\"Неверные параметры запроса\": Отсутствуют обязательные поля в запросе";
            case 404:
                return "\"Функционал недоступен\": Функционал отключен";
            case 411:
                return "\"Не найдена касса\": Идентификатор QR-кода не найден";
            case 420:
                return "Пользователь не подключён к облачной кассе";
            case 450:
                return "\"Active user_token exists for this terminal\": Уже существует активный user_token для этого терминала";
            case 451:
                return "\"Invalid terminal_id\": Некорректный формат terminal_id";
            case 452:
                return "\"Terminal not found\": Терминал не найден в системе";
            case 453:
                return "\"Invalid request_token\": Невалидный или уже использованный request_token";
            case 454:
                return "\"Request token expired\": request_token истек (TTL 5 минут)";
            case 455:
                return "\"Terminal ID mismatch\": terminal_id не совпадает с request_token";
            case 456:
                return "\"User token not found\": Активный user_token не найден для терминала";
            case 457:
                return "\"Token blocked\": Токен заблокирован";
            case 458:
                return "\"Token refresh needed\": Требуется обновление токена";
            default:
                return "Неизвестная ошибка";
        }
    }

    public void setError(String error) {
        this.error = error;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BaseResponse)) return false;
        BaseResponse that = (BaseResponse) o;
        // dataType is left out of equality and hashing, so responses that differ only in it
        // compare equal. The raw error field is compared, not the value getError() derives.
        return Objects.equals(code, that.code)
                && Objects.equals(codeError, that.codeError)
                && Objects.equals(error, that.error);
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, codeError, error);
    }
}
