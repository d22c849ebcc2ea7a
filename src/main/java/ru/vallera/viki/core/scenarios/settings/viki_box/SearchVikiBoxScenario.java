/*
 * A UIScenario typed with a String and VikiBoxInfo; no own members.
 */
package ru.vallera.viki.core.scenarios.settings.viki_box;

import ru.vallera.viki.core.base.UIScenario;

public interface SearchVikiBoxScenario extends UIScenario<String, VikiBoxInfo> {
}
