/*
 * Shop info type; a plain UIVoidScenario with no members of its own.
 */
package ru.vallera.viki.core.scenarios.settings.shop;

import ru.vallera.viki.core.base.UIVoidScenario;

public interface ShopInfoScenario extends UIVoidScenario {
}
