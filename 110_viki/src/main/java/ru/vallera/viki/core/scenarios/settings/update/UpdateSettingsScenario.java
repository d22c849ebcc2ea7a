package ru.vallera.viki.core.scenarios.settings.update;

import java.util.Optional;

import ru.vallera.viki.core.base.UIVoidScenario;

/**
 * Интерфейс сценария настроек обновления
 */

public interface UpdateSettingsScenario extends UIVoidScenario {

	/**
	 * The form callers use to open the page for an update. The page takes no parameter; updates
	 * are checked from it.
	 */
	default Optional<Void> runWith(Boolean checkUpdates) {
		return run();
	}
}
