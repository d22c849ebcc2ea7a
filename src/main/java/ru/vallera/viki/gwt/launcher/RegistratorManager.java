package ru.vallera.viki.gwt.launcher;

import java.util.function.Consumer;

import ru.vallera.viki.gwt.main.GwtUI;
import ru.vallera.viki.gwt.main.GwtUIManager;

/**
 * Program side of the registrator: the UI managers once the UI is registered.
 */
public interface RegistratorManager {
	void onUIManagerReady(Consumer<GwtUIManager> onReady);

	GwtUIManager getUIManagerSync();

	void registerUi(GwtUI ui);
}
