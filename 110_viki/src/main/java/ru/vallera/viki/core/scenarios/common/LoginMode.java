/*
 * Mode scenario for login; it declares no members of its own.
 */
package ru.vallera.viki.core.scenarios.common;

import ru.vallera.viki.core.base.ModeScenario;

public interface LoginMode extends ModeScenario {}
