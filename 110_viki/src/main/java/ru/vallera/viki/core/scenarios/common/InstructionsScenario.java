package ru.vallera.viki.core.scenarios.common;

import ru.vallera.viki.core.base.UIVoidScenario;

/**
 * Marker interface that declares no members beyond UIVoidScenario.
 */
public interface InstructionsScenario extends UIVoidScenario {}
