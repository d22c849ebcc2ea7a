package ru.vallera.viki.core.base;

import java.nio.file.Path;
import java.util.Set;

import ru.vallera.viki.core.ScenarioExecutionManager;
import ru.vallera.viki.core.events.GoodsImportFilesEventListener;
import ru.vallera.viki.core.scenarios.common.GoodsImportScenario;

/**
 * A scenario from which goods files found on an inserted USB storage are offered for import.
 */
public interface GoodsImportRootScenario extends GoodsImportFilesEventListener {

	@Override
	default void eventGoodsImportFilesExists(Set<Path> files) {
		ScenarioExecutionManager.execute(GoodsImportScenario.class, files, null);
	}
}
