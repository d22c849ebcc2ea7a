package ru.cynelin.start.server.update.domain.update_list;

import java.util.ArrayList;
import java.util.List;

/**
 * The patches that lead from the current version to the newest one. meta keeps the server's
 * answer as received, to be stored with the downloaded update.
 */
public class PatchResponseData {
	private List<PatchData> patches = new ArrayList<>();
	private DescriptionData description;
	private boolean hasForbidden;
	private String meta;

	public List<PatchData> getPatches() {
		return patches;
	}

	public DescriptionData getDescription() {
		return description;
	}

	public PatchResponseData setDescription(DescriptionData description) {
		this.description = description;
		return this;
	}

	public boolean isHasForbidden() {
		return hasForbidden;
	}

	public String getMeta() {
		return meta;
	}

	public void setMeta(String meta) {
		this.meta = meta;
	}
}
