package ru.cynelin.loyalty.domain;

/**
 * Customer keys sent to a loyalty server: phone and card (barcode).
 */
public class ClientData {
    private final String phone;
    private final String cardNumber;

    public ClientData(String phone, String cardNumber) {
        this.phone = phone;
        this.cardNumber = cardNumber;
    }

    public String getPhone() {
        return phone;
    }

    public String getCardNumber() {
        return cardNumber;
    }
}
