/*
 * Holds the registration body: the two model strings combined into one CashModel, plus the pin
 * kept as given.
 */
package ru.cynelin.start.server.hub.domain.register;

import ru.cynelin.domain.BaseRequestData;
import ru.cynelin.start.server.hub.domain.CashModel;

public class RegisterRequestData implements BaseRequestData {

    private CashModel model;
    private String pin;

    public RegisterRequestData(String model, String readableModel, String pin) {
        this.model = new CashModel(model, readableModel);
        this.pin = pin;
    }
}
