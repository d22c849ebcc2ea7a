package ru.cynelin.yandex.domain;

import ru.vallera.pos.settings.SettingsManager;
import ru.cynelin.yandex.YandexPaySettings;

/**
 * A request to the Yandex Pay QR API: its path under the agent host. The account's settings are at
 * hand for the request's own fields.
 */
public class BaseRequest<T> extends ru.cynelin.domain.BaseRequest<T> {

    protected final transient YandexPaySettings settings = SettingsManager.getSettings(YandexPaySettings.class);

    public BaseRequest(Class<T> type, String url) {
        super(type, url);
    }
}
