/*
 * Update-availability notices for the program, UTM and Kabinet UTM; every handler defaults to
 * doing nothing.
 */
package ru.vallera.viki.core.events;

public interface UpdateEventListener {
	default void eventUpdateNotExists() {}

	default void eventUTMUpdateNotExists() {}

	default void eventUpdateExists() {}

	default void eventUTMUpdateExists() {}
	default void eventKabinetUTMUpdateExists() {}
}
