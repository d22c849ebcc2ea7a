/*
 * Maps each supported Pirit-family device to its code-level VikiFiscalModel, the numeric index the
 * device reports, a suffix string and a PrinterCapabilities set that is built once per constant
 * when the enum loads. Two static lookups resolve a model from a VikiFiscalModel or from a
 * reported index, and both fall back to UNKNOWN, so callers always get a non-null constant.
 * getCapabilities returns the same shared instance each time, so a modifier called on it changes
 * that model for every caller.
 */
package ru.vallera.pos.fiscalprinter.pirit;

import java.util.stream.Stream;

import ru.vallera.pos.fiscalprinter.Font;
import ru.vallera.pos.start.VikiFiscalModel;

/**
 * The first constructor argument holds distinct values across all constants, which makes
 * getModelByIndex unambiguous; constants built without a suffix argument get four spaces as their
 * suffix.
 */
public enum PiritModel {
  // ViKi Mini-KU
  VIKI_MINI_K(10, "E", VikiFiscalModel.VIKI_MINI_K, PrinterCapabilities.fiscal().internal()
      .withMaxQRCode(100).withoutCutter()),
  // ViKi Tower-KU
  VIKI_TOWER_K(6, "F", VikiFiscalModel.VIKI_TOWER_K, PrinterCapabilities.fiscal().internal().setImageWidth(576)),
  // ViKi Mini ENVD
  VIKI_MINI_ENVD(7, "H", VikiFiscalModel.VIKI_MINI_ENVD, PrinterCapabilities.nonFiscal().internal().withoutCutter()),
  // ViKi Tower ENVD
  VIKI_TOWER_ENVD(9, "I", VikiFiscalModel.VIKI_TOWER_ENVD, PrinterCapabilities.nonFiscal().internal().setImageWidth(576)),
  // Касса-Ф QR
  KASSA_F(11, VikiFiscalModel.KASSA_F, PrinterCapabilities.fiscal()
      .withMaxQRCode(100)
      .withoutCutter()
      .setMaxWidth(32)
      .setSlipFont(Font.SMALL)),
  // ViKi Print 57+ KU
  VIKI_PRINT_57_PLUS_K(12, "L", VikiFiscalModel.VIKI_PRINT_57_PLUS_K, PrinterCapabilities.fiscal()
      .withMaxQRCode(100)),
  // ViKi Print 80+ KU
  VIKI_PRINT_80_PLUS_K(13, "M", VikiFiscalModel.VIKI_PRINT_80_PLUS_K, PrinterCapabilities.fiscal()
      .setImageWidth(576)),
  // ViKi Print 57 ENVD
  VIKI_PRINT_57_ENVD(14, "N", VikiFiscalModel.VIKI_PRINT_57_ENVD, PrinterCapabilities.nonFiscal()
      .withMaxQRCode(100)
      .withoutCutter()),
  // ViKi Print 57+ ENVD
  VIKI_PRINT_57_PLUS_ENVD(15, "O", VikiFiscalModel.VIKI_PRINT_57_PLUS_ENVD, PrinterCapabilities.nonFiscal()
      .withMaxQRCode(100)),
  // ViKi Print 80+ ENVD
  VIKI_PRINT_80_PLUS_ENVD(16, "P", VikiFiscalModel.VIKI_PRINT_80_PLUS_ENVD, PrinterCapabilities.nonFiscal()),
  // ViKi Mini-FN
  VIKI_MINI_FN(1, VikiFiscalModel.VIKI_MINI_FN, PrinterCapabilities.fiscal().internal()
      .withMaxQRCode(100).withoutCutter()),
  // ViKi Mini-10-FN
  VIKI_MINI_10_FN(0, VikiFiscalModel.VIKI_MINI_10_FN, PrinterCapabilities.fiscal().internal()
      .withMaxQRCode(100).withoutCutter()),
  // ViKi Tower-FN
  VIKI_TOWER_FN(2, VikiFiscalModel.VIKI_TOWER_FN, PrinterCapabilities.fiscal().internal().setImageWidth(576)),
  // ViKi Print 57-FN
  VIKI_PRINT_57_FN(3, VikiFiscalModel.VIKI_PRINT_57_FN, PrinterCapabilities.fiscal()
      .withMaxQRCode(100)
      .withoutCutter()),
  // ViKi Print 57+-FN
  VIKI_PRINT_57_PLUS_FN(4, VikiFiscalModel.VIKI_PRINT_57_PLUS_FN, PrinterCapabilities.fiscal()
      .withMaxQRCode(100)),
  /**
   * Shares VikiFiscalModel.VIKI_PRINT_57_PLUS_FN with the constant above, so getModelByFiscalModel
   * returns the earlier VIKI_PRINT_57_PLUS_FN and this constant is reached only through
   * getModelByIndex(17).
   */
  VIKI_PRINT_57_PLUS_NEW(17, VikiFiscalModel.VIKI_PRINT_57_PLUS_FN, PrinterCapabilities.fiscal()
      .withMaxQRCode(100)),
  // ViKi Print 80+-FN
  VIKI_PRINT_80_PLUS_FN(5, VikiFiscalModel.VIKI_PRINT_80_PLUS_FN, PrinterCapabilities.fiscal()
      .setImageWidth(576)),
  // Пирит 2Ф
  PIRIT_2F(8, VikiFiscalModel.PIRIT_2F, PrinterCapabilities.fiscal()
      .withVariableTapeWidth()
      .withEthernet()
      .setImageWidth(576)),
  /**
   * Fallback for both lookups, with an empty suffix; it is the only constant built with
   * envdWithoutFP, so isEnvdDeviceWithFP is false only here.
   */
  UNKNOWN(-1, "", VikiFiscalModel.UNKNOWN, PrinterCapabilities.nonFiscal().envdWithoutFP());

  /**
   * Модель принтера на кодовом уровне
   */
  private final VikiFiscalModel fiscalModel;

  /**
   * Определитель модели, приходящий в некоторых командах от ККТ
   */
  private final int modelFNIndex;

  /**
   * Суффикс модели
   */
  private final String modelSuffix;

  /**
   * Возможности принтера
   */
  private final PrinterCapabilities capabilities;

  PiritModel(int modelFNIndex, String modelSuffix, VikiFiscalModel fiscalModel, PrinterCapabilities capabilities) {
    this.modelFNIndex = modelFNIndex;
    this.modelSuffix = modelSuffix;
    this.fiscalModel = fiscalModel;
    this.capabilities = capabilities;
  }

  PiritModel(int modelFNIndex, VikiFiscalModel fiscalModel, PrinterCapabilities capabilities) {
    this(modelFNIndex, "    ", fiscalModel, capabilities);
  }

  /**
   * Scans in declaration order and returns the first constant whose fiscal model is the same
   * reference, so for a shared fiscal model the earlier constant wins; VikiFiscalModel.UNKNOWN and
   * null both end in UNKNOWN.
   */
  public static PiritModel getModelByFiscalModel(VikiFiscalModel vikiFiscalModel) {
    for (PiritModel model : values()) {
      if (model.getFiscalModel() == vikiFiscalModel) {
        return model;
      }
    }

    return UNKNOWN;
  }

  /**
   * The long argument is compared with the int field by widening, so 13 gives
   * VIKI_PRINT_80_PLUS_K, while 18, -1 or any value beyond int range gives UNKNOWN.
   */
  public static PiritModel getModelByIndex(long modelIndex) {
    return Stream.of(values())
        .filter(model -> model.modelFNIndex == modelIndex)
        .findAny()
        .orElse(UNKNOWN);
  }

  public VikiFiscalModel getFiscalModel() {
    return fiscalModel;
  }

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
