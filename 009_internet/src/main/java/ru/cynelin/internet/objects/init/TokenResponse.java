/*
 * Response to a token request, unmarshalled from w3s.response through field access, carrying the
 * returned token_payment element beside the base response fields.
 */
package ru.cynelin.internet.objects.init;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import ru.cynelin.internet.objects.base.BaseResponse;

@XmlRootElement(name = "w3s.response")
@XmlAccessorType(XmlAccessType.FIELD)
public class TokenResponse extends BaseResponse {

    @XmlElement(name = "token_payment")
    private TokenPayment tokenPayment;

    /**
     * Returns null when the response had no token_payment element.
     */
    public TokenPayment getTokenPayment() {
        return tokenPayment;
    }
}
