/*
 * Request payload naming the register's model; the constructor wraps the raw model code and its
 * readable name together in one CashModel.
 */
package ru.cynelin.start.server.hub.domain.who_am_i;

import ru.cynelin.domain.BaseRequestData;
import ru.cynelin.start.server.hub.domain.CashModel;

public class WhoAmIRequestData implements BaseRequestData {
    private final CashModel model;

    public WhoAmIRequestData(String model, String readableModel) {
        this.model = new CashModel(model, readableModel);
    }

    public CashModel getModel() {
        return model;
    }
}
