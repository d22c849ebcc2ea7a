/*
 * Each constant carries its Russian display title, returned by getTitle. Keep the constants in run
 * order, because values() and ordinal() follow declaration order.
 */
package ru.cynelin.start.server.esm.domain;

/**
 * Steps of the ESM initialisation, in the order they run.
 */
public enum Step {
    GET_INFO("Получение информации о ККТ"),
    CREATE_SERVICE("Создание службы ТС ПИоТ"),
    REGISTER_SERVICE("Регистрация службы"),
    APPLY_SETTINGS_LM("Применение настроек ЛМ ЧЗ"),
    APPLY_SETTINGS_ESM("Применение настроек ЕСМ"),
    CHECK_INITIALIZED("Проверка готовности");

    private final String title;

    Step(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
