package ru.vallera.viki.core.events;

import ru.cynelin.semver.Version;

/**
 * Event callback that EventManager delivers to the current scenario.
 */
public interface UpdateAvailableListener {
	void updateAvailable(Version version);
}
