/*
 * Holds the reply to a payment request: a QR identifier, a kassa key, a sale token and optional
 * socket connection data, on top of what BaseResponse carries. The three @JsonIgnore getters read
 * through dataSocket and return null when it is absent, so callers get the socket server, web
 * socket server and access token without their own null checks. Jackson does not write these
 * getters out as top-level properties.
 */
package ru.cynelin.yandex.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Optional;

public class PaymentResponse extends BaseResponse {
    @JsonProperty(value = "qrKey")
    private String qrKey; //строка с уникальным идентификатором QR-кода для дальнейшего отображения
    private String kassaKey;
    private String saleToken; //уникальный идентификатор операции(транзакции)

    private DataSocket dataSocket;

    public String getKassaKey() {
        return kassaKey;
    }

    public String getQrKey() {
        return qrKey;
    }

    public void setQrKey(String qrKey) {
        this.qrKey = qrKey;
    }

    public String getSaleToken() {
        return saleToken;
    }

    public void setKassaKey(String kassaKey) {
        this.kassaKey = kassaKey;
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
        // kassaKey takes no part in equality or the hash, so two responses that differ only in it
        // compare equal. The superclass state and the other three fields must all match.
        return Objects.equals(qrKey, that.qrKey)
                && Objects.equals(saleToken, that.saleToken)
                && Objects.equals(dataSocket, that.dataSocket);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), qrKey, saleToken, dataSocket);
    }

    @JsonIgnore
    public String getWebSocketServer() {
        return Optional.ofNullable(dataSocket)
                .map(DataSocket::getWebSocketServer)
                .orElse(null);
    }

    @JsonIgnore
    public String getSocketServer() {
        return Optional.ofNullable(dataSocket)
                .map(DataSocket::getSocketServer)
                .orElse(null);
    }

    @JsonIgnore
    public String getAccessToken() {
        return Optional.ofNullable(dataSocket)
                .map(DataSocket::getAccessToken)
                .orElse(null);
    }
}
