/*
 * Maps each VIKI cash-register product barcode to a display name, a fiscal model and the set of
 * devices it fits. Each constant fixes its data when it is built. getProductByBarcode scans the
 * constants in declaration order and falls back to UNKNOWN, which has no name, no fiscal model and
 * no devices.
 */
package ru.vallera.pos.start;

import java.util.Collections;
import java.util.EnumSet;

import ru.vallera.viki.lang.V;

/**
 * Модельный ряд ККТ VIKI. По штрихкоду фискального регистратора отдаем его модель.
 */
public enum VikiProduct {
	/**
	 * Several constants share one name key. For example, MINI_F and MINI_F_FN36 both use
	 * Models.VikiMiniF with the same fiscal model and device, so only the barcode tells them
	 * apart. Barcodes must stay distinct, because the lookup returns the first match and a
	 * repeated barcode would make the later constant unreachable.
	 */
	CLASSIC("4670019030112", V.L("Models.VikiClassic"), VikiFiscalModel.WITHOUT_PRINTER, VikiDevice.CLASSIC_15),
	MINI_ENVD("4670019030105", VikiFiscalModel.VIKI_MINI_ENVD, VikiDevice.MINI_8),
	MINI_F("4670019030365", V.L("Models.VikiMiniF"), VikiFiscalModel.VIKI_MINI_FN, VikiDevice.MINI_8),
	MINI_F_FN36("4670019030686", V.L("Models.VikiMiniF"), VikiFiscalModel.VIKI_MINI_FN, VikiDevice.MINI_8),
	MINI_F_WITHOUT_FN("4670019030372", V.L("Models.VikiMiniFWithoutFN"), VikiFiscalModel.VIKI_MINI_FN, VikiDevice.MINI_8),
	MINI_F_TEST_SAMPLE_WITHOUT_FN("4670019030525", V.L("Models.VikiMiniFTestSample"), VikiFiscalModel.VIKI_MINI_FN, VikiDevice.MINI_8),
	MINI_K("4670019030082", VikiFiscalModel.VIKI_MINI_K, VikiDevice.MINI_8),
	TOWER_10_ENVD("4670019030099", V.L("Models.VikiTower10ENVD"), VikiFiscalModel.VIKI_TOWER_ENVD, VikiDevice.TOWER_10),
	TOWER_10_F("4670019030280", V.L("Models.VikiTower10F"), VikiFiscalModel.VIKI_TOWER_FN, VikiDevice.TOWER_10),
	TOWER_10_F_FN36("4670019030648", V.L("Models.VikiTower10F"), VikiFiscalModel.VIKI_TOWER_FN, VikiDevice.TOWER_10),
	TOWER_10_F_WITHOUT_FN("4670019030303", V.L("Models.VikiTower10FWithoutFN"), VikiFiscalModel.VIKI_TOWER_FN, VikiDevice.TOWER_10),
	TOWER_10_F_TEST_SAMPLE_WITHOUT_FN("4670019030532", V.L("Models.VikiTower10FTestSample"), VikiFiscalModel.VIKI_TOWER_FN, VikiDevice.TOWER_10),
	TOWER_10_K("4670019030075", V.L("Models.VikiTower10K"), VikiFiscalModel.VIKI_TOWER_K, VikiDevice.TOWER_10),
	TOWER_15_ENVD("4670019030150", V.L("Models.VikiTower15ENVD"), VikiFiscalModel.VIKI_TOWER_ENVD, VikiDevice.TOWER_15),
	TOWER_15_F("4670019030297", V.L("Models.VikiTower15F"), VikiFiscalModel.VIKI_TOWER_FN, VikiDevice.TOWER_15),
	TOWER_15_F_FN36("4670019030655", V.L("Models.VikiTower15F"), VikiFiscalModel.VIKI_TOWER_FN, VikiDevice.TOWER_15),
	TOWER_15_F_WITHOUT_FN("4670019030310", V.L("Models.VikiTower15FWithoutFN"), VikiFiscalModel.VIKI_TOWER_FN, VikiDevice.TOWER_15),
	TOWER_15_F_TEST_SAMPLE_WITHOUT_FN("4670019030549", V.L("Models.VikiTower15FTestSample"), VikiFiscalModel.VIKI_TOWER_FN, VikiDevice.TOWER_15),
	TOWER_15_K("4670019030143", V.L("Models.VikiTower15K"), VikiFiscalModel.VIKI_TOWER_K, VikiDevice.TOWER_15),
	MICRO("4670019030167", V.L("Models.VikiMicro"), VikiFiscalModel.WITHOUT_PRINTER, VikiDevice.MICRO_WIN),
	MICRO_TEST("4670019031034", V.L("Models.VikiMicroTest"), VikiFiscalModel.WITHOUT_PRINTER, VikiDevice.MICRO_WIN),

	// заглушка
	UNKNOWN("");

	private final String barcode;

	private String name;

	private VikiFiscalModel fiscalModel;

	/**
	 * Filled once per constant from the varargs devices. It stays empty for UNKNOWN, so
	 * isApplicableForDevice returns false for every device there.
	 */
	private final EnumSet<VikiDevice> applicableDevices = EnumSet.noneOf(VikiDevice.class);

	VikiProduct(String barcode, String name, VikiFiscalModel fiscalModel, VikiDevice... devices) {
		this.barcode = barcode;
		this.name = name;
		this.fiscalModel = fiscalModel;
		Collections.addAll(applicableDevices, devices);
	}

	/**
	 * Takes the display name from the fiscal model, so fiscalModel must not be null here or
	 * building the constant throws NullPointerException.
	 */
	VikiProduct(String barcode, VikiFiscalModel fiscalModel, VikiDevice... devices) {
		this(barcode, fiscalModel.getModelName(), fiscalModel, devices);
	}

	/**
	 * Sets only the barcode, so name and fiscalModel stay null and getName or getFiscalModel on
	 * UNKNOWN return null.
	 */
	VikiProduct(String barcode) {
		this.barcode = barcode;
	}

	public String getBarcode() {
		return barcode;
	}

	/**
	 * The constant's barcode is the receiver of equals, so a null argument matches nothing and
	 * yields UNKNOWN instead of throwing.
	 */
	public static VikiProduct getProductByBarcode(String barcode) {
		for (VikiProduct device : values()) {
			if (device.barcode.equals(barcode)) {
				return device;
			}
		}
		return UNKNOWN;
	}

	public VikiFiscalModel getFiscalModel() {
		return fiscalModel;
	}

	public String getName() {
		return name;
	}

	public boolean isApplicableForDevice(VikiDevice device) {
		return applicableDevices.contains(device);
	}
}
