/*
 * Lists the USB device kinds, each tied to a udev rules file under NixNativeUtils.RULES_PATH, a
 * symlink name under /dev, a Russian label and a symlink suffix. SCANNER, SCALES and SCALES_SLIM
 * share one rules file, and only SCANNER has a non-empty suffix.
 */
package ru.vallera.pos.utils;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

public enum USBDeviceType {

	SCANNER(NixNativeUtils.RULES_PATH.resolve("99-crystals.rules"), "usbScanner", "сканер", "%n"),
	PINPAD(NixNativeUtils.RULES_PATH.resolve("98-pinpads.rules"), "ttyS99", "пинпад", ""),
	SCALES(NixNativeUtils.RULES_PATH.resolve("99-crystals.rules"), "usbScales", "весы", ""),
	SCALES_SLIM(NixNativeUtils.RULES_PATH.resolve("99-crystals.rules"), "usbSLIM0", "весы", "");

	private final Path path;
	private final String symLink;
	private final String description;
	private final String suffix;

	USBDeviceType(Path path, String symLink, String description, String suffix) {
		this.path = path;
		this.symLink = symLink;
		this.description = description;
		this.suffix = suffix;
	}

	public Path getPath() {
		return path;
	}

	public File getFile() {
		return path.toFile();
	}

	public Path getAbsolutePath() {
		return path.toAbsolutePath().normalize();
	}

	public String getSymLink() {
		return symLink;
	}

	public Path getSymLinkPath() {
		// Symlinks sit directly under /dev, e.g. SCANNER gives /dev/usbScanner.
		return Paths.get("/dev", symLink);
	}

	public String getSymLinkString() {
		return getSymLinkPath().toString();
	}

	public String getDescription() {
		return description;
	}

	public String getSymLinkSuffix() {
		return suffix;
	}

}
