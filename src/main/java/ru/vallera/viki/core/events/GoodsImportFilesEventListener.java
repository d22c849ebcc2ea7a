package ru.vallera.viki.core.events;

import java.nio.file.Path;
import java.util.Set;

/**
 * Event callback that EventManager delivers to the current scenario.
 */
public interface GoodsImportFilesEventListener {
	void eventGoodsImportFilesExists(Set<Path> files);
}
