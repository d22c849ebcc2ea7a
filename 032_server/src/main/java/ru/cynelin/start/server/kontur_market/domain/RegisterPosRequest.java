/*
 * Builds a basic-auth request whose path is chosen by the caller under one fixed API prefix. It
 * names RegisterPosResponse as the reply type. After construction, the inn, model, name and serial
 * number are filled through setters that return this, so they can be chained.
 */
package ru.cynelin.start.server.kontur_market.domain;

import java.util.UUID;

import ru.cynelin.start.server.kabinet.domain.BasicAuthRequest;

public class RegisterPosRequest extends BasicAuthRequest<RegisterPosResponse> {

    private static final long serialVersionUID = 8250701350862085674L;

    /**
     * Prefix joined to the method name with a slash, so the constructor never needs the caller to
     * include it.
     */
    private static final String API_POINT = "kontur.api/v1";

    private String inn;
    private String model;
    private String name;
    private String serialNumber;

    public RegisterPosRequest(UUID requestId, String userName, String password, String apiMethod) {
        // For an apiMethod of "x" the path becomes "kontur.api/v1/x"; a leading slash in apiMethod
        // would give a double slash.
        super(RegisterPosResponse.class, API_POINT + "/" + apiMethod, requestId);
        setLogin(userName);
        setPassword(password);
    }

    public String getInn() {
        return inn;
    }

    public RegisterPosRequest setInn(String inn) {
        this.inn = inn;
        return this;
    }

    public String getModel() {
        return model;
    }

    public RegisterPosRequest setModel(String model) {
        this.model = model;
        return this;
    }

    public String getName() {
        return name;
    }

    public RegisterPosRequest setName(String name) {
        this.name = name;
        return this;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public RegisterPosRequest setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        return this;
    }
}
