/*
 * Immutable value used by the download-and-update and remote update scenarios: the product and
 * version an update targets, its patch data and two flags, each returned exactly as it was passed
 * in.
 */
package ru.vallera.viki.core.scenarios.settings.update;

import ru.cynelin.semver.Version;
import ru.cynelin.start.server.update.UpdateProduct;
import ru.cynelin.start.server.update.domain.update_list.PatchResponseData;

/**
 * An update offered for a product of a given version, and whether it is already downloaded.
 */
public class RemoteUpdateParameters {
	private final UpdateProduct updateProduct;
	private final Version updateVersion;
	private final PatchResponseData patchData;
	/**
	 * Read back through isAlreadyDownloaded(); like every field here it is set once, at
	 * construction.
	 */
	private final boolean alreadyDownloaded;
	private final boolean hasForbidden;

	/**
	 * Values are stored as given, with no null checks; the patch data object is kept by reference,
	 * not copied.
	 */
	public RemoteUpdateParameters(UpdateProduct updateProduct, Version updateVersion, PatchResponseData patchData, boolean alreadyDownloaded, boolean hasForbidden) {
		this.updateProduct = updateProduct;
		this.updateVersion = updateVersion;
		this.patchData = patchData;
		this.alreadyDownloaded = alreadyDownloaded;
		this.hasForbidden = hasForbidden;
	}

	public UpdateProduct getUpdateProduct() {
		return updateProduct;
	}

	public Version getUpdateVersion() {
		return updateVersion;
	}

	public PatchResponseData getPatchData() {
		return patchData;
	}

	public boolean isAlreadyDownloaded() {
		return alreadyDownloaded;
	}

	public boolean isHasForbidden() {
		return hasForbidden;
	}
}
