package ru.vallera.pos.start.revision;

/**
 * Options of one factory revision, built by DeviceRevision through the chained methods.
 */
public class RevisionInfo {

	private int memory;

	RevisionInfo(DeviceRevision revision) {
	}

	RevisionInfo memory(int memory) {
		this.memory = memory;
		return this;
	}

	public int getMemory() {
		return memory;
	}
}
