/*
 * Token-payment request sent to /token_payment under the base URL, wrapping one token_payment
 * element whose POS id and token form the sign data.
 */
package ru.cynelin.internet.objects.init;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import ru.cynelin.internet.objects.base.BaseRequest;

/**
 * Запрос с токеном платежа (token_payment).
 */
@XmlRootElement(name = "w3s.request")
public class TokenRequest extends BaseRequest {

    @XmlElement(name = "token_payment")
    private TokenPayment tokenPayment;


    @Override
    public String getUrl(String baseUrl) {
        return baseUrl + "/token_payment";
    }

    public void setTokenPayment(TokenPayment tokenPayment) {
        this.tokenPayment = tokenPayment;
    }

    @Override
    protected String getDataForSign() {
        // Unlike the other requests here, this leaves out the request number; setTokenPayment must
        // run first or this throws NullPointerException.
        return tokenPayment.getPosId() + tokenPayment.getToken();
    }
}
