package ru.vallera.viki.core.events;

/**
 * Marks an event listener interface whose events EventManager also delivers to the daemons that
 * implement it.
 */
public interface EventForDaemons {
}
