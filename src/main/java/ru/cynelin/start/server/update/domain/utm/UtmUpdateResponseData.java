package ru.cynelin.start.server.update.domain.utm;

import ru.cynelin.semver.Version;
import ru.cynelin.start.server.update.domain.UpdateBaseResponseData;

/**
 * The UTM distributive offered by the update server.
 */
public class UtmUpdateResponseData extends UpdateBaseResponseData {
	private Version version;

	public Version getVersion() {
		return version;
	}
}
