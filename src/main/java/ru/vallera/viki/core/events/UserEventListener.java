package ru.vallera.viki.core.events;

import ru.vallera.viki.core.ScenarioExecutionManager;
import ru.vallera.viki.core.scenarios.common.LoginMode;
import ru.vallera.viki.user.UserInfo;

/**
 * Login results of a card, barcode or PIN, and the logout.
 */
public interface UserEventListener {
	default void onLoginStart() {
	}
	default void onLoginSuccess(UserInfo user) {
	}
	default void onReLoginSuccess(UserInfo user) {
	}
	/**
	 * A logout leaves the current mode for the login screen.
	 */
	default void onLogout() {
		ScenarioExecutionManager.switchMode(LoginMode.class);
	}
	default void onLoginAccessDenied(UserInfo deniedUser) {
	}
}
