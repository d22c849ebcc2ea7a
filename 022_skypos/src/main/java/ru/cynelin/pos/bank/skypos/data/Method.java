package ru.cynelin.pos.bank.skypos.data;

/**
 * Each Request carries one of these as its method; Transaction covers all payment operations, with
 * the specific one given by Operation.
 */
public enum Method {

    TestConnection,
    TestConnectionWithHost,

    /**
     * Общий метод выполнения операций продажи, возврата, отмены операции и отклонения
     */
    Transaction,

    /**
     * Сверка итогов
     */
    Reconciliation,
    /**
     * Перезагрузка терминала
     */
    Reboot,

    /**
     * Сервисное меню
     */
    ServiceMenu,
    /**
     * Короткий отчет
     */
    ShortReport,

    /**
     * Полный отчет
     */
    FullReport,

    SessionTMS,

    Activation,

    /**
     * Загрузка логов с устройства
     */
    UploadLogs,
    InitializeCA
}
