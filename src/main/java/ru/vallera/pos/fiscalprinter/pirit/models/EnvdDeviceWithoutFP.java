package ru.vallera.pos.fiscalprinter.pirit.models;

/**
 * A non-fiscal (ENVD) device without fiscal memory: keeps every base default.
 */
public class EnvdDeviceWithoutFP extends AbstractStartPirit {

	/** firmware ids of the ENVD and EKLZ Pirits, before the 1.00 firmware */
	private static final int FIRST_ENVD_FIRMWARE = 204;
	private static final int PIRIT_1_00_FIRMWARE = 550;

	public static boolean isEnvdFirmware(long firmwareId) {
		return firmwareId >= FIRST_ENVD_FIRMWARE && firmwareId < PIRIT_1_00_FIRMWARE;
	}
}
