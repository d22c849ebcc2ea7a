/*
 * Defines alert-level status entries. Each entry has a text, which is a literal message, a
 * localized string from V.L, or the "%s" placeholder, and a lifetime in milliseconds that defaults
 * to 5000 when no lifetime is given. isAlert returns true. compareTo ranks any alert above any
 * other kind of StatusItem, and orders two alerts by their declaration position.
 */
package ru.cynelin.header.status;

import ru.vallera.viki.lang.V;

public enum AlertStatusItem implements StatusItem {
    KABINET_REGISTRATION,
    OFD_FATAL_ERROR, //%s
    SHIFT_IS_OVER,
    UTM_TOKEN_EXPIRE,
    UTM_ERROR,
    OFD_ERROR(20000),
    EGAIS_ERROR(20000),
    DOWNLOAD_UPDATE_ERROR(20000),
    LICENSE_ERROR(20000),
    KEY_ACTIVATION(20000),
    EGAIS_HAS_UNPROCESSED_WAYBILLS("Имеются необработанные накладные ЕГАИС", 60_000L),
    NOT_ADMIN_MODE("Кассовая программа запущена не от имени администратора. Проверьте ярлык запуска программы.", 600_000L),
    LOG_SAVING(V.L("Log.SaveDebugLog.Remote.Error"), 20_000L),
    REREGISTRATION_PLANNED(V.L("Shifts.Reregistration.PlannedStatus"), 3_600_000L),

    USER_ACCESS_DENIED("ДОСТУП ЗАПРЕЩЕН", 1500),
    CRPT_LOCAL_MODULE_ERROR(20000),
    ESM_SETTING_CHANGE_FAILED(V.L("Settings.ESM.ChangeFailed"), 20_000L),
    VNC_ERROR(20000);

    private final String text;
    /**
     * This field is not final because only the constructors that take a lifetime overwrite it, so
     * text-only entries such as SHIFT_IS_OVER keep 5000.
     */
    private long statusLifeInMillis = 5_000L;

    AlertStatusItem(String text, long statusLife) {
        this.text = text;
        this.statusLifeInMillis = statusLife;
    }

    AlertStatusItem(long statusLife) {
        // An entry given only a lifetime, e.g. OFD_ERROR(20000), ends up with text "%s" and a
        // lifetime of 20000 ms.
        this("%s", statusLife);
    }

    AlertStatusItem(String text) {
        this.text = text;
    }

    AlertStatusItem() {
        this("%s");
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public long getStatusLife() {
        return statusLifeInMillis;
    }

    @Override
    public boolean isAlert() {
        return true;
    }

    @Override
    public int compareTo(StatusItem o) {
        if (o instanceof AlertStatusItem) {
            // The cast makes overload resolution pick Enum.compareTo, so alerts compare by
            // ordinal: KABINET_REGISTRATION compares below VNC_ERROR.
            return compareTo((AlertStatusItem) o);   
        }
        
        // Any StatusItem that is not an alert gets 1, so an alert always compares greater than it.
        return 1;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '.' + name() + toStringMessage();
    }
}
