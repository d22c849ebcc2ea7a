/*
 * Binds UIScenario to a String and a java.nio Path, adding no members.
 */
package ru.vallera.viki.core.scenarios.common;

import java.nio.file.Path;
import ru.vallera.viki.core.base.UIScenario;

public interface USBStorageRequiredScenario extends UIScenario<String, Path> {
}
