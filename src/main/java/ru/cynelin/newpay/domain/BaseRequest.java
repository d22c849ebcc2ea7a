package ru.cynelin.newpay.domain;

import ru.vallera.pos.settings.SettingsManager;
import ru.cynelin.newpay.NewPaySettings;

/**
 * A request to the NewPay QR API: its path under the agent host. The account's settings are at
 * hand for the request's own fields.
 */
public class BaseRequest<T> extends ru.cynelin.domain.BaseRequest<T> {

    protected final transient NewPaySettings settings = SettingsManager.getSettings(NewPaySettings.class);

    public BaseRequest(Class<T> type, String url) {
        super(type, url);
    }
}
