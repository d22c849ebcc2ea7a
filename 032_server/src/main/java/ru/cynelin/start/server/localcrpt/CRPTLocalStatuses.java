/*
 * Lists the states a local module can report. Each constant carries a Russian description that is
 * read through getStatus.
 */
package ru.cynelin.start.server.localcrpt;

public enum CRPTLocalStatuses {
    not_configured("Модуль не готов к работе"),
    initialization("Инициализация модуля"),
    ready("Модуль готов к работе"),
    unauthorized("Требуется авторизация модуля"),
    notvalidurl("Не верный URL"),
    sync_error("Ошибка синхронизации модуля"),
    token_required("Требуется токен «Честного знака»"),
    no_response("Модуль не отвечает"),
    failure("Ошибка модуля"),
    unknown("Состояние модуля неизвестно");

    /**
     * Display text, distinct from the constant's name, which is what name() or valueOf would use.
     */
    private final String status;

    CRPTLocalStatuses(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
