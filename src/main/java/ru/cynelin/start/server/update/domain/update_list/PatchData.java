package ru.cynelin.start.server.update.domain.update_list;

/**
 * One patch of an update: its file and the version it leads to.
 */
public class PatchData {
	private FileData file;
	private VersionData version;

	public PatchData() {
	}

	public PatchData(FileData file, VersionData version) {
		this.file = file;
		this.version = version;
	}

	public FileData getFile() {
		return file;
	}

	public VersionData getVersion() {
		return version;
	}
}
