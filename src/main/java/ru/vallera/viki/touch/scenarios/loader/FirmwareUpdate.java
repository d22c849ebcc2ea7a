package ru.vallera.viki.touch.scenarios.loader;

import java.nio.file.Path;

import ru.vallera.pos.fiscalprinter.firmware.FirmwareType;
import ru.cynelin.semver.Version;

/**
 * A firmware file found in the firmware folder (e.g. fm16_7.1.1_20191122.bin): its printer type, version and
 * path. Updates compare by version.
 */
public class FirmwareUpdate implements Comparable<FirmwareUpdate> {
	private final FirmwareType type;
	private final Version version;
	private final Path path;

	public FirmwareUpdate(FirmwareType type, Version version, Path path) {
		this.type = type;
		this.version = version;
		this.path = path;
	}

	public FirmwareType getType() {
		return type;
	}

	public Version getVersion() {
		return version;
	}

	public Path getPath() {
		return path;
	}

	@Override
	public int compareTo(FirmwareUpdate o) {
		return version.compareTo(o.version);
	}

	@Override
	public String toString() {
		return "FirmwareUpdate{type=" + type + ", version=" + version + ", path=" + path + '}';
	}
}
