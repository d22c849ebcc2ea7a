/*
 * UIScenario from SelectValueParams to a plain Object, with no members.
 */
package ru.vallera.viki.core.scenarios.common;

import ru.vallera.viki.core.base.UIScenario;

public interface SelectValueScenario extends UIScenario<SelectValueParams, Object> {
}
