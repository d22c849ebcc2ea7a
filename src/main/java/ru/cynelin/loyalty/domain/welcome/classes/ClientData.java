package ru.cynelin.loyalty.domain.welcome.classes;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * The customer of a Welcome request or answer: phone, email and loyalty card numbers.
 */
public class ClientData implements Serializable {
    private static final long serialVersionUID = 1L;

    private String phone;
    private String email;
    private List<String> cardNumbers;

    public ClientData() {
    }

    /**
     * A null card gives an empty card list.
     */
    public ClientData(String phone, String email, String cardNumber) {
        this.phone = phone;
        this.email = email;
        this.cardNumbers = cardNumber == null ? Collections.emptyList() : Collections.singletonList(cardNumber);
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public List<String> getCardNumbers() {
        return cardNumbers;
    }
}
