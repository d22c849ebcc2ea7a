/*
 * Common envelope for loyalty service responses, with a status code, a message, an extra error
 * code and a separate error text, mapped to JSON by Jackson and described for Swagger. setStatus
 * returns the object for chaining, and subclasses override it to keep their own type.
 */
package ru.cynelin.loyalty.domain.welcome;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class BaseResponse implements Serializable {
    private static final long serialVersionUID = 1161636834224174361L;

    @Schema(description = "Код ошибки",
        required = true,
        example = "401")
    @JsonProperty(index = 0)
    private Integer status;

    @Schema(description = "Текст ошибки",
        example = "Неверный токен доступа",
        nullable = true)
    @JsonProperty(index = 1, value = "message")
    private String message;

    /**
     * Has no getter; it is read only by getMessage as a fallback text.
     */
    @JsonProperty(index = 3, value = "error")
    private String error;

    @Schema(description = "Код ошибки (дополнительный)",
        example = "E_CLIENT_NOT_FOUND",
        nullable = true)
    @JsonProperty(index = 2)
    private String code;

    public Integer getStatus() {
        return status;
    }

    /**
     * Returns message unless it is null, empty or whitespace, in which case error is returned;
     * e.g. message " " with error "Unauthorized" gives "Unauthorized".
     */
    public String getMessage() {
        return StringUtils.defaultIfBlank(message, error);
    }

    /**
     * Returns this so calls can be chained; CalculationResponse overrides it to return its own
     * type.
     */
    public BaseResponse setStatus(Integer status) {
        this.status = status;
        return this;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public static class BaseRequest<T> {}
}
