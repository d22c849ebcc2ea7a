/*
 * Adds the distributive's UTM version to the base file description of address, MD5 and size.
 */
package ru.cynelin.start.server.update.domain.utm;

import ru.cynelin.semver.Version;
import ru.cynelin.start.server.update.domain.UpdateBaseResponseData;

/**
 * The UTM distributive offered by the update server.
 */
public class UtmUpdateResponseData extends UpdateBaseResponseData {
	private Version version;

	public UtmUpdateResponseData() {
	}

	/**
	 * The first three values go to the base constructor, so fileName stays null here as well.
	 */
	public UtmUpdateResponseData(String url, String md5, long size, Version version) {
		super(url, md5, size);
		this.version = version;
	}

	public Version getVersion() {
		return version;
	}
}
