package ru.vallera.viki.core.scenarios.settings.sale_rules;

import ru.vallera.viki.core.base.UIVoidScenario;

/**
 * Интерфейс сценария, который можно использовать для отображения диалога для выбора и изменения дизайна чека
 */

public interface CheckDesignSelectorScenario extends UIVoidScenario {
}
