/*
 * Defines informational status entries with the same text and lifetime scheme as the alerts. The
 * text is a literal, a localized string, the "%s" placeholder or empty, and the lifetime defaults
 * to 5000 ms. isAlert returns false. compareTo returns -1 against any other kind of StatusItem and
 * orders two info items by declaration position.
 */
package ru.cynelin.header.status;

import ru.vallera.viki.lang.V;

public enum InfoStatusItem implements StatusItem {
    /**
     * This entry gets an empty text instead of "%s", so it offers no placeholder, and it keeps the
     * 5000 ms default lifetime.
     */
    REMOTE_UPDATE_IN_PROGRESS(""),
    DOWNLOAD_UPDATE_IN_PROGRESS(20_000L),
    OFD_FATAL_INFO,
    UTM_INFO,
    NEED_RESTART(V.L("Common.Status.RestartRequired")),
    PRINTER_ERROR,
    FIRST_START_AFTER_UPDATE("%s: ПЕРВЫЙ ЗАПУСК ПОСЛЕ ОБНОВЛЕНИЯ"),
    VERSION_INFO,
    UPDATE_AVAILABLE("ДОСТУПНО ОБНОВЛЕНИЕ: %s"),
    REMOTE_UPDATE_AVAILABLE,
    CASH_MESSAGE,
    OFD_INFO(20_000L),
    KABINET_UNRESOLVABLE_FAILURE,
    EGAIS_RESTS,
    KEY_ACTIVATION,
    LICENSE_INFO(20_000L),
    LOG_SAVING("СОХРАНЕНИЕ ЛОГА:\u00a0%s", 60_000L),
    EXTERNAL_LOYALTY_CONFIGURED("НАСТРОЕНА СИСТЕМА ЛОЯЛЬНОСТИ: %s"),
    CRPT_LOCAL_MODULE_INFO(20_000L),
    VNC_CONNECTED("УДАЛЁННОЕ ПОДКЛЮЧЕНИЕ: %s"),
    VNC_DISCONNECTED("УДАЛЁННОЕ ПОДКЛЮЧЕНИЕ ЗАВЕРШЕНО: %s");

    String text;
    private long statusLifeInMillis = 5_000L;

    InfoStatusItem(String text, long statusLife) {
        this.text = text;
        this.statusLifeInMillis = statusLife;
    }

    InfoStatusItem(long statusLife) {
        // An entry given only a lifetime, e.g. OFD_INFO(20_000L), gets "%s" as its text.
        this("%s", statusLife);
    }

    InfoStatusItem(String text) {
        this.text = text;
    }

    InfoStatusItem() {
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
        return false;
    }

    @Override
    public int compareTo(StatusItem o) {
        if (o instanceof InfoStatusItem) {
            // The cast selects Enum.compareTo, so two info items compare by declaration ordinal.
            return compareTo((InfoStatusItem) o);
        }

        // Any StatusItem that is not an InfoStatusItem gets -1, so an info item always compares
        // lower than it.
        return -1;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '.' + name() + toStringMessage();
    }
}
