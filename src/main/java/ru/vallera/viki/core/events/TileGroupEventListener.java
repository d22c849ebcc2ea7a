package ru.vallera.viki.core.events;

import ru.vallera.viki.gwt.entities.header.HeaderToolServerAction;
import ru.vallera.viki.gwt.entities.header.TileGroupServerAction;

/**
 * Event callback that EventManager delivers to the current scenario.
 */
public interface TileGroupEventListener {
	default void tileGroupSelectedToEdit(TileGroupServerAction action) {
	}
	default void tileSubGroupSelectedToEdit(HeaderToolServerAction action) {
	}
}
