/*
 * Base JSON-RPC 2.0 request envelope holding a method, an id and a params map that subclasses fill
 * after construction.
 */
package ru.cynelin.pos.bank.skypos.data;

import java.util.HashMap;
import java.util.Map;

import ru.vallera.pos.settings.BankSettings;
import ru.vallera.pos.settings.SettingsManager;

public class Request {

    private static final BankSettings BANK_SETTINGS = SettingsManager.getSettings(BankSettings.class);

    private final String jsonrpc = "2.0";

    private final Method method;

    private final String id;

    private final Map<String, Object> params = new HashMap<>();

    public Request(Method method) {
        this.method = method;
        // Each new request takes the next transaction id from the shared bank settings, so
        // building a request advances that counter even if it is never sent.
        id = BANK_SETTINGS.getNextTransId();
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
