/*
 * Full-screen mode scenario: as a VoidScenario, its execute runs showMode, updateHead and
 * onActivateMode in that order. onResume runs showMode, updateHead and onResumeMode. activate
 * hands this instance to ScenarioExecutionManager.switchMode, and the header menu button defaults
 * to MENU.
 */
package ru.vallera.viki.core.base;

import ru.vallera.viki.core.ScenarioExecutionManager;
import ru.vallera.viki.core.events.IdleEventListener;
import ru.vallera.viki.core.events.RawKeyListener;
import ru.vallera.viki.core.events.UserEventListener;
import ru.vallera.viki.gwt.entities.header.HeaderMenuTools;

/**
 * Маркер-интерфейс режимного сценария
 */
public interface ModeScenario extends VoidScenario, UserEventListener, IdleEventListener, ResumeScenario, HeadableScenario, MenuAvailableScenario, RawKeyListener {

	/**
	 * Метод вызывается, когда переходим на сценарий
	 */
	default void onActivateMode() {
	}

	/**
	 * Метод вызывается, когда мы со сценария уходим
	 */
	default void onDeactivateMode() {
	}

	/**
	 * Обновление состояния
	 */
	default void showMode() {
	}

	@Override
	default HeaderMenuTools getHeaderMenuButton() {
		return HeaderMenuTools.MENU;
	}

	@Override
	default void onResume() {
		showMode();
		updateHead();
		onResumeMode();
	}

	default void onResumeMode() {
	}

	@Override
	default void execute() {
		// The state is drawn and the header refreshed before the activation hook runs. onResume
		// keeps the same order, with onResumeMode last.
		showMode();
		updateHead();
		onActivateMode();
	}

	default void activate() {
		// Goes through the manager's mode switching, not through run or runWith.
		ScenarioExecutionManager.switchMode(this);
	}

}
