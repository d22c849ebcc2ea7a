package ru.vallera.viki.core.scenarios.settings;

import java.nio.file.Path;

import ru.vallera.viki.core.base.UIScenario;

/**
 * <p>Выбор файла.</p>
 */
public interface SelectFileScenario extends UIScenario<Path, Path> {
}
