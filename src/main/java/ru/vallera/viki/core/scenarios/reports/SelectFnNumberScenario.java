/*
 * A UIScenario typed with a collection of strings and one String, adding nothing.
 */
package ru.vallera.viki.core.scenarios.reports;

import java.util.Collection;
import ru.vallera.viki.core.base.UIScenario;

public interface SelectFnNumberScenario extends UIScenario<Collection<String>, String> {
}
