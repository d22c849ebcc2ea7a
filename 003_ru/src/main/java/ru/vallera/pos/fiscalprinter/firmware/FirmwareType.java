/*
 * Describes each fiscal printer firmware family by feature thresholds: each optional field holds
 * the lowest firmware id (the registration field holds a version) from which a feature is on. Each
 * is* method returns true when that threshold is at most the given value, and false when it is
 * null.
 */
package ru.vallera.pos.fiscalprinter.firmware;

import java.util.Optional;

import ru.cynelin.semver.Version;

public enum FirmwareType {

	withoutPrinter(false, Integer.valueOf(0), null, null, Integer.valueOf(0), Integer.valueOf(0)),
	fm15(false, Integer.valueOf(670), Version.of(665, 2), Integer.valueOf(663), Integer.valueOf(662), Integer.valueOf(665)),
	fm16(true, Integer.valueOf(670), Version.of(665, 2), Integer.valueOf(663), Integer.valueOf(662), Integer.valueOf(665)),
	pirit2f(true, Integer.valueOf(570), Version.of(570, 0), Integer.valueOf(563), Integer.valueOf(562), Integer.valueOf(565)),
	atol(false, Integer.valueOf(3), null, null, Integer.valueOf(0), Integer.valueOf(3)),
	shtrih(false, Integer.valueOf(0), null, null, Integer.valueOf(0), Integer.valueOf(0)),
	mercury(false, Integer.valueOf(0), null, null, Integer.valueOf(0), Integer.valueOf(0)),
	/**
	 * UNKNOWN uses the no-argument constructor, so its only threshold is many tax modes from id 3,
	 * and every other check returns false for it.
	 */
	UNKNOWN;

	private final boolean upgradable;

	private final Integer tcpSupported;
	private final Version newRegistration;
	private final Integer newDocumentsFormat;
	private final Integer manyTaxModes;

	private final Integer marked;

	FirmwareType() {
		this(false, null, null, null, Integer.valueOf(3), null);
	}

	FirmwareType(boolean upgradable, Integer tcpSupported, Version newRegistration, Integer newDocumentsFormat, Integer manyTaxModes, Integer marked) {
		this.upgradable = upgradable;
		this.tcpSupported = tcpSupported;
		this.newRegistration = newRegistration;
		this.newDocumentsFormat = newDocumentsFormat;
		this.manyTaxModes = manyTaxModes;
		this.marked = marked;
	}

	/**
	 * The name is lowercased first, so "FM16" matches fm16; a null or unmatched name throws inside
	 * the try and yields UNKNOWN.
	 */
	public static FirmwareType getByName(String name) {
		try {
			return FirmwareType.valueOf(name.toLowerCase());
		} catch(Exception ignore) { }
		return UNKNOWN;
	}

	public boolean isUpgradable() {
		return upgradable;
	}

	public boolean isNewRegistration(Version version) {
		// Compares full versions: for fm16, threshold 665.2 makes 665.3 true and 665.1 false.
		return Optional.ofNullable(newRegistration).map(cynelinVersion -> cynelinVersion.compareTo(version) <= 0).orElse(false);
	}

	public boolean isNewDocumentsFormat(int firmwareId) {
		return Optional.ofNullable(newDocumentsFormat).map(id -> id.compareTo(firmwareId) <= 0).orElse(false);
	}

	public boolean isManyTaxModes(int firmwareId) {
		return Optional.ofNullable(manyTaxModes).map(id -> id.compareTo(firmwareId) <= 0).orElse(false);
	}

	public boolean isTcpSupported(int firmwareId) {
		// For fm16 the threshold is 670, so id 670 or above gives true and 665 gives false.
		return Optional.ofNullable(tcpSupported).map(id -> id.compareTo(firmwareId) <= 0).orElse(false);
	}

	public boolean isMarkedSupported(int firmwareId) {
		return Optional.ofNullable(marked).map(id -> id.compareTo(firmwareId) <= 0).orElse(false);
	}

}
