/*
 * Reply to a payment creation. On top of BaseResponse it carries the QR key, the sale token and
 * socket data, and equality covers all three plus the inherited fields.
 */
package ru.cynelin.newpay.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class PaymentResponse extends BaseResponse {

    /**
     * Pins the JSON name to exactly qrKey, whatever naming the mapper applies to the other fields.
     */
    @JsonProperty("qrKey")
    private String qrKey;
    /**
     * The same kind of token that PaymentStatusRequest and RefundRequest take as their argument.
     */
    private String saleToken;
    private DataSocket dataSocket;

    public String getQrKey() {
        return qrKey;
    }

    public void setQrKey(String qrKey) {
        this.qrKey = qrKey;
    }

    public String getSaleToken() {
        return saleToken;
    }

    public void setSaleToken(String saleToken) {
        this.saleToken = saleToken;
    }

    public DataSocket getDataSocket() {
        return dataSocket;
    }

    public void setDataSocket(DataSocket dataSocket) {
        this.dataSocket = dataSocket;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PaymentResponse)) return false;
        if (!super.equals(o)) return false;
        PaymentResponse that = (PaymentResponse) o;
        return Objects.equals(qrKey, that.qrKey) && Objects.equals(saleToken, that.saleToken) &&
                Objects.equals(dataSocket, that.dataSocket);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), qrKey, saleToken, dataSocket);
    }
}
