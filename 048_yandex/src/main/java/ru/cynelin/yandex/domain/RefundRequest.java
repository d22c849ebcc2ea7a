/*
 * Describes a return of an earlier operation, sent to s1/operation/return and answered with a
 * plain BaseResponse, with the sale token as its only own field.
 */
package ru.cynelin.yandex.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class RefundRequest extends BaseRequest<BaseResponse> {

    @JsonProperty
    private final String saleToken;

    public RefundRequest(String saleToken) {
        super(BaseResponse.class, "s1/operation/return");
        this.saleToken = saleToken;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RefundRequest)) return false;
        if (!super.equals(o)) return false;
        RefundRequest that = (RefundRequest) o;
        return Objects.equals(saleToken, that.saleToken);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), saleToken);
    }
}
