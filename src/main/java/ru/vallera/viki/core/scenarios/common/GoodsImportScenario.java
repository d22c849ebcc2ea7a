/*
 * UIVoidResultScenario typed on a set of Path values, adding no members.
 */
package ru.vallera.viki.core.scenarios.common;

import java.nio.file.Path;
import java.util.Set;
import ru.vallera.viki.core.base.UIVoidResultScenario;

public interface GoodsImportScenario extends UIVoidResultScenario<Set<Path>> {
}
