package ru.vallera.viki.core.events;

import java.nio.file.Path;

/**
 * Event callback that EventManager delivers to the current scenario.
 */
public interface USBStorageEventListener extends EventForDaemons {
	void eventInsert(Path root);
	default void eventRemove() {
	}
}
