package ru.vallera.viki.core.base;

/**
 * Marker of a scenario over which the main menu may be opened.
 */
public interface MenuAvailableScenario {
}
