/*
 * Asks the server to return an operation identified by its sale token. The reply is a bare
 * BaseResponse, so only its error fields matter.
 */
package ru.cynelin.newpay.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class RefundRequest extends BaseRequest<BaseResponse> {

    /**
     * Annotated so the token is written to JSON even though the class has no getter for it.
     */
    @JsonProperty
    private final String saleToken;

    public RefundRequest(String saleToken) {
        super(BaseResponse.class, "api/s1/operation/return");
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
