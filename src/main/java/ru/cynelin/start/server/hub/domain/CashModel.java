package ru.cynelin.start.server.hub.domain;

/**
 * The register model: its code and its readable name.
 */
public class CashModel {
    private final String model;
    private final String readableModel;

    public CashModel(String model, String readableModel) {
        this.model = model;
        this.readableModel = readableModel;
    }

    public String getModel() {
        return model;
    }

    public String getReadableModel() {
        return readableModel;
    }
}
