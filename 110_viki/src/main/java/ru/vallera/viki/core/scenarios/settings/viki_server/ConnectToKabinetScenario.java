/*
 * Defines the scenario for the connection window and supplies default handlers for its idle and
 * finish events.
 */
package ru.vallera.viki.core.scenarios.settings.viki_server;

import ru.vallera.viki.core.ScenarioExecutionManager;
import ru.vallera.viki.core.base.UIVoidScenario;
import ru.vallera.viki.core.events.FinishEventListener;
import ru.vallera.viki.core.events.IdleEventListener;
import ru.vallera.viki.core.scenarios.settings.SettingsMode;

/**
 * Интерфейс сценария который выводит на экран окно подключения к Кабинету
 */

public interface ConnectToKabinetScenario extends UIVoidScenario, IdleEventListener, FinishEventListener {

    /**
     * Runs the inherited idle handling first and then switches the execution manager to
     * SettingsMode.
     */
    @Override
    default void beforeIdle() {
        IdleEventListener.super.beforeIdle();
        ScenarioExecutionManager.switchMode(SettingsMode.class);
    }

    /**
     * A finish event completes whichever scenario is current in the execution manager.
     */
    @Override
    default void onFinishEvent() {
        ScenarioExecutionManager.completeCurrentScenario();
    }

}
