package ru.vallera.viki.core.scenarios.recovery;

import java.nio.file.Path;

import ru.vallera.viki.core.base.UIVoidResultScenario;

/**
 * <p>Восстановление базы данных.</p>
 */
public interface RestoreDBScenario extends UIVoidResultScenario<Path> {
}
