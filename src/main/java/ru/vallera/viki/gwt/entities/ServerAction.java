package ru.vallera.viki.gwt.entities;

import ru.vallera.viki.gwt.core.client.dialogs.base.Action;

/**
 * Server object that the browser shows through a client action.
 */
public interface ServerAction<A extends Action> {
	A createClientAction(Shadow shadow);
}
