/*
 * Holds what is known about one fiscal printer's firmware (id, version, build, family type and
 * flags) and answers feature questions from them. Threshold checks pass the id or the version to
 * the FirmwareType, while several others test the type and version fields directly. The type stays
 * UNKNOWN until setType is called, and setters return this for chaining.
 */
package ru.vallera.pos.fiscalprinter.firmware;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.viki.lang.V;
import ru.cynelin.semver.Version;

public class FiscalPrinterFirmware {

	private static final Logger logger = LoggerFactory.getLogger(FiscalPrinterFirmware.class);
	private static final int SHTRIH_LEGAL_ENTITY_SUPPORT = 5190;
	/** the first firmware 570 version of the KASSA F (570.32.x) */
	public static final Version KASSA_F_MIN_VERSION = Version.of(570, 30);

	/**
	 * Set only by a constructor, from the version major; setVersion leaves it unchanged, so
	 * id-based checks keep the original major while version-based checks see the new version.
	 */
	private final int id;
	private FirmwareType type = FirmwareType.UNKNOWN;
	private Version version;
	private boolean needUpgrade;
	private boolean notSupported;
	private String build;
	/**
	 * Null means no explicit value, so isMarkedSupported falls back to the type's threshold.
	 */
	private Boolean markedSupported;
	private String printerBIOSVersion;

	private String markedUnsupportedDescription = V.L("Forbidden.MarkedGoodsUnsupported");


	public FiscalPrinterFirmware(int id) {
		this.id = id;
		version = Version.of(id);
	}

	/**
	 * The id is the major of the version.
	 */
	public FiscalPrinterFirmware(Version version) {
		this.version = version;
		id = version.getMajor();
	}

	public FiscalPrinterFirmware(String version) {

		try {
			this.version = Version.of(version);
		} catch(Exception e) {
			logger.warn(e.getMessage());

			// Fallback when the version library rejects the string: each of the first three
			// dot-separated parts becomes its number, or 0 if not all digits, so "665.3b" gives
			// 665.0.0. Major stays 1 only when the split yields no parts.
			String[] v = version.split("\\.");

			int major = 1;
			int minor = 0;
			int patch = 0;

			if(v.length > 0)
				major = StringUtils.isNumeric(v[0]) ? Integer.parseInt(v[0]) : 0;
			if(v.length > 1)
				minor = StringUtils.isNumeric(v[1]) ? Integer.parseInt(v[1]) : 0;
			if(v.length > 2)
				patch = StringUtils.isNumeric(v[2]) ? Integer.parseInt(v[2]) : 0;

			this.version = Version.of(major, minor, patch);
		}

		id = this.version.getMajor();
	}

	public long getId() {
		return id;
	}

	public FirmwareType getType() {
		return type;
	}

	public FiscalPrinterFirmware setType(FirmwareType type) {
		this.type = type;
		return this;
	}

	public Version getVersion() {
		return version;
	}

	public FiscalPrinterFirmware setVersion(Version version) {
		this.version = version;
		return this;
	}

	public String getBuild() {
		return build;
	}

	public FiscalPrinterFirmware setBuild(String build) {
		this.build = build;
		return this;
	}

	public String getVersionWithBuild() {
		// Appends "+build." and the build text only when a build is set.
		return version + (build != null ? "+build."+build : "");
	}

	public boolean isNotSupported() {
		return notSupported;
	}

	public FiscalPrinterFirmware setNotSupported(boolean notSupported) {
		this.notSupported = notSupported;
		return this;
	}

	public boolean isNeedUpgrade() {
		return needUpgrade;
	}

	public FiscalPrinterFirmware setNeedUpgrade(boolean needUpgrade) {
		this.needUpgrade = needUpgrade;
		return this;
	}

	@Override public String toString() {
		return "FiscalPrinterFirmware{" +
				"id=" + id +
				", type=" + type +
				", version=" + version +
				", build=" + build +
				", needUpgrade=" + needUpgrade +
				", notSupported=" + notSupported +
				'}';
	}

	public boolean isNewRegistration() {
		return type.isNewRegistration(version);
	}

	public boolean isNewDocumentsFormat() {
		return type.isNewDocumentsFormat(id);
	}

	public boolean isManyTaxModes() {
		return type.isManyTaxModes(id);
	}

	public boolean isMarkedSupported() {
		// An explicit value from setMarkedSupported wins; otherwise the type's marked threshold
		// decides against the id.
		return Optional.ofNullable(markedSupported)
				.orElse(type.isMarkedSupported(id));
	}

	public FiscalPrinterFirmware setMarkedSupported(boolean value) {
		this.markedSupported = value;
		return this;
	}

	public String getMarkedUnsupportedDescription() {
		return markedUnsupportedDescription;
	}

	public FiscalPrinterFirmware setMarkedUnsupportedDescription(String markedUnsupportedDescription) {
		this.markedUnsupportedDescription = markedUnsupportedDescription;
		return this;
	}

	public boolean isTcpSupported() {
		return type.isTcpSupported(id);
	}

	public boolean isLegalEntitySupported() {
		// Shtrih qualifies only from patch 5190, so a shtrih version with patch 5189 reports
		// false; fm16 qualifies at any version.
		return type == FirmwareType.fm16 || (type == FirmwareType.shtrih && version.getPatch() >= SHTRIH_LEGAL_ENTITY_SUPPORT);
	}
	/**
	 * Поддержка протокола с простым кодом маркировки
	 */
	public boolean ifPlainMarkedCodeSupport() {
		// Unlike the neighbouring checks, this one tests only the version and not the type.
		return version.getMajor() == 665 && version.getMinor() >= 3;
	}

	public boolean isDeferSupported() {
		// Minor and patch are checked separately, so 665.3.4 and 665.4.5 pass while 665.4.0 fails
		// on its patch.
		return type == FirmwareType.fm16 && version.getMajor() == 665 && version.getMinor() >= 3 && version.getPatch() >= 4;
	}

	public boolean isWiFiSupported() {
		// For example, fm16 at 665.4.0 passes, but 665.3.9 or major 670 fails.
		return type == FirmwareType.fm16 && version.getMajor() == 665 && version.getMinor() >= 4;
	}

	public String getPrinterBIOSVersion() {
		return printerBIOSVersion;
	}

	public FiscalPrinterFirmware setPrinterBIOSVersion(String printerBIOSVersion) {
		this.printerBIOSVersion = printerBIOSVersion;
		return this;
	}

	/**
	 * A check can be tuned for 54-FZ by splitting positions only when it goes to a fiscal printer.
	 */
	public boolean canSplitPositions() {
		// UNKNOWN and every printer family pass; only withoutPrinter is excluded.
		return type != FirmwareType.withoutPrinter;
	}

	/**
	 * The notifications archive (CRPT2) is read out of the fiscal drive by the Pirit firmwares only.
	 */
	public boolean isExportCrpt2Supported() {
		return type == FirmwareType.fm15 || type == FirmwareType.fm16 || type == FirmwareType.pirit2f;
	}

	public boolean isPirit() {
		return type == FirmwareType.pirit2f;
	}

	/**
	 * 57 mm paper in an 80 mm printer: the FN firmware (fm16) prints on it.
	 */
	public boolean isNarrowPaperSupported() {
		return type == FirmwareType.fm16;
	}

	public boolean isFM16() {
		return type == FirmwareType.fm16;
	}
}
