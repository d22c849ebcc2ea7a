package ru.vallera.viki.core.scenarios.settings.ofd;

import ru.vallera.viki.core.base.UIVoidResultScenario;

/**
 * <p>Выбор типа операции с логотипом.</p>
 */
public interface LogoOperationScenario extends UIVoidResultScenario<LogoOperationScenario.OperationType> {

    /**
     * <p>Тип операции.</p>
     */
    enum OperationType {
        /**
         * These are the only operation results this scenario can return.
         */
        PUT_LOG, REMOVE_LOGO
    }
}
