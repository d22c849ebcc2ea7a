/*
 * Catalogue of the printer models the Pirit driver knows. Each constant ties a numeric model index
 * and a suffix letter to a VikiFiscalModel and to a PrinterCapabilities built by chained setters.
 * A model is found either by its index (getModelByIndex) or by its fiscal model
 * (getModelByFiscalModel), and both lookups fall back to UNKNOWN when nothing matches, so neither
 * returns null. Each constant's capabilities are built once, when the enum is initialised, and the
 * same object is returned to every caller of getCapabilities.
 */
package ru.vallera.pos.fiscalprinter.pirit;

import java.util.stream.Stream;

import ru.vallera.pos.fiscalprinter.Font;
import ru.vallera.pos.start.VikiFiscalModel;

public enum PiritModel {

	VIKI_MINI_K(10, "E", VikiFiscalModel.VIKI_MINI_K, PrinterCapabilities.fiscal().internal().withMaxQRCode(100).withoutCutter().setMaxWidth(32)
			.setSlipFont(Font.SMALL)),
	VIKI_TOWER_K(6, "F", VikiFiscalModel.VIKI_TOWER_K, PrinterCapabilities.fiscal().internal().setImageWidth(576)),
	VIKI_MINI_ENVD(7, "H", VikiFiscalModel.VIKI_MINI_ENVD, PrinterCapabilities.nonFiscal().internal().withoutCutter()
			.setMaxWidth(32).setSlipFont(Font.SMALL)),
	VIKI_TOWER_ENVD(9, "I", VikiFiscalModel.VIKI_TOWER_ENVD, PrinterCapabilities.nonFiscal().internal()
			.setImageWidth(576)),
	KASSA_F(11, VikiFiscalModel.KASSA_F, PrinterCapabilities.fiscal().withMaxQRCode(100)
			.withoutCutter().setMaxWidth(32).setSlipFont(Font.SMALL)),
	VIKI_PRINT_57_PLUS_K(12, "L", VikiFiscalModel.VIKI_PRINT_57_PLUS_K, PrinterCapabilities.fiscal().withMaxQRCode(100)
			.setMaxWidth(32).setSlipFont(Font.SMALL)),
	VIKI_PRINT_80_PLUS_K(13, "M", VikiFiscalModel.VIKI_PRINT_80_PLUS_K, PrinterCapabilities.fiscal()
			.setImageWidth(576)),
	VIKI_PRINT_57_ENVD(14, "N", VikiFiscalModel.VIKI_PRINT_57_ENVD, PrinterCapabilities.nonFiscal().withMaxQRCode(100)
			.withoutCutter().setMaxWidth(32).setSlipFont(Font.SMALL)),
	VIKI_PRINT_57_PLUS_ENVD(15, "O", VikiFiscalModel.VIKI_PRINT_57_PLUS_ENVD, PrinterCapabilities.nonFiscal()
			.withMaxQRCode(100).setMaxWidth(32).setSlipFont(Font.SMALL)),
	VIKI_PRINT_80_PLUS_ENVD(16, "P", VikiFiscalModel.VIKI_PRINT_80_PLUS_ENVD, PrinterCapabilities.nonFiscal()),
	VIKI_MINI_FN(1, VikiFiscalModel.VIKI_MINI_FN, PrinterCapabilities.fiscal().internal()
			.withMaxQRCode(100).withoutCutter().setMaxWidth(32).setSlipFont(Font.SMALL)),
	VIKI_MINI_10_FN(0, VikiFiscalModel.VIKI_MINI_10_FN, PrinterCapabilities.fiscal().internal()
			.withMaxQRCode(100).withoutCutter().setMaxWidth(32).setSlipFont(Font.SMALL)),
	VIKI_TOWER_FN(2, VikiFiscalModel.VIKI_TOWER_FN, PrinterCapabilities.fiscal().internal()
			.setImageWidth(576)),
	VIKI_PRINT_57_FN(3, VikiFiscalModel.VIKI_PRINT_57_FN, PrinterCapabilities.fiscal().withMaxQRCode(100)
			.withoutCutter().setMaxWidth(32).setSlipFont(Font.SMALL)),
	VIKI_PRINT_57_PLUS_FN(4, VikiFiscalModel.VIKI_PRINT_57_PLUS_FN, PrinterCapabilities.fiscal().withMaxQRCode(100)
			.setMaxWidth(32).setSlipFont(Font.SMALL)),
	/**
	 * Shares VikiFiscalModel.VIKI_PRINT_57_PLUS_FN with VIKI_PRINT_57_PLUS_FN, so
	 * getModelByFiscalModel for that fiscal model yields VIKI_PRINT_57_PLUS_FN, which is declared
	 * earlier; this constant is reached only through index 17.
	 */
	VIKI_PRINT_57_PLUS_NEW(17, VikiFiscalModel.VIKI_PRINT_57_PLUS_FN, PrinterCapabilities.fiscal().withMaxQRCode(100)
			.setMaxWidth(32).setSlipFont(Font.SMALL)),
	VIKI_PRINT_80_PLUS_FN(5, VikiFiscalModel.VIKI_PRINT_80_PLUS_FN, PrinterCapabilities.fiscal()
            .setImageWidth(576).setSlipFont(Font.SMALL)),
	PIRIT_2F(8, VikiFiscalModel.PIRIT_2F, PrinterCapabilities.fiscal().withVariableTapeWidth().withEthernet()
			.setImageWidth(576)),
	/**
	 * Fallback result of both lookups; its index -1 and empty suffix match no other constant.
	 */
	UNKNOWN(-1, "", VikiFiscalModel.UNKNOWN, PrinterCapabilities.nonFiscal().envdWithoutFP());

	/**
	 * Compared with the value passed to getModelByIndex; no two constants share an index, so at
	 * most one model matches.
	 */
	private final int modelFNIndex;
	/**
	 * Suffix letter; constants built with the three-argument constructor get four spaces instead.
	 */
	private final String modelSuffix;
	private final VikiFiscalModel fiscalModel;
	private final PrinterCapabilities capabilities;

	PiritModel(int modelFNIndex, String modelSuffix, VikiFiscalModel fiscalModel, PrinterCapabilities capabilities) {
		this.modelFNIndex = modelFNIndex;
		this.modelSuffix = modelSuffix;
		this.fiscalModel = fiscalModel;
		this.capabilities = capabilities;
	}

	/**
	 * Used by models that have no suffix letter; the suffix is set to four spaces rather than an
	 * empty string.
	 */
	PiritModel(int modelFNIndex, VikiFiscalModel fiscalModel, PrinterCapabilities capabilities) {
		this(modelFNIndex, "    ", fiscalModel, capabilities);
	}

	/**
	 * Scans values() in declaration order and returns the first constant whose fiscal model is the
	 * same instance. It returns UNKNOWN when none matches, which includes a null argument.
	 */
	public static PiritModel getModelByFiscalModel(VikiFiscalModel fiscalModel) {
		for (PiritModel model : values()) {
			if (model.getFiscalModel() == fiscalModel) {
				return model;
			}
		}
		return UNKNOWN;
	}

	/**
	 * The int index is widened to long for the comparison. For example, 17 gives
	 * VIKI_PRINT_57_PLUS_NEW and 42 gives UNKNOWN.
	 */
	public static PiritModel getModelByIndex(long index) {
		return Stream.of(values()).filter(model -> model.modelFNIndex == index).findAny()
				.orElse(UNKNOWN);
	}

	public VikiFiscalModel getFiscalModel() {
		return fiscalModel;
	}

	/**
	 * The name comes from the fiscal model, so two constants that share one fiscal model report
	 * the same name.
	 */
	public String getModelName() {
		return fiscalModel.getModelName();
	}

	public PrinterCapabilities getCapabilities() {
		return capabilities;
	}

	public String getModelSuffix() {
		return modelSuffix;
	}
}
