/*
 * Holds per-model printer traits, with defaults set in the field initializers. Instances are
 * created only through fiscal() or nonFiscal() and then adjusted by chained modifiers that change
 * the same instance and return it. PiritModel builds one instance per constant; because the
 * modifiers stay public, a later call on an instance taken from a model changes what every user of
 * that model sees.
 */
package ru.vallera.pos.fiscalprinter.pirit;

import ru.vallera.pos.fiscalprinter.Font;

/**
 * Возможности ККМ
 */
public class PrinterCapabilities {

  /**
   * Является ли принтер фискальным
   */
  private boolean fiscalDevice;

  /**
   * Является ли принтер внутренним
   */
  private boolean internalDevice;

  /**
   * Наличие отрезчика
   */
  private boolean hasCutter = true;

  /**
   * Наличие Ethernet-интерфейса
   */
  private boolean hasEthernet;

  /**
   * Максимальная длина выводимого на чек qr-кода
   */
  private int maxQRCodeLength = 255;

  /**
   * Максимальная длина строки чека (кол-во обычных символов)
   */
  private int maxWidth = 40;

  /**
   * Шрифт на чеке
   */
  private Font slipFont = Font.NORMAL;

  /**
   * Максимальная длина строки реквизитов (ФН)
   */
  private int maxRequisitesLength = 44;

  /**
   * Максимальная длина строки print
   */
  private int maxPrintCommandLength = 72;

  /**
   * Ширина печатаемого на ККМ графического изображения в пикселях
   */
  private int imageWidth = 384;

  /**
   * Поддерживается ли переменная ширина ленты
   */
  private boolean hasVariableTapeWidth;
  /**
   * Является ли ENVD устройство с ФП
   */
  private boolean isENVDWithFP = true;

  /**
   * Unless a modifier overrides them, the defaults are: a cutter, QR codes up to 255, 40
   * characters per line, NORMAL font, 44 for requisites, 72 for print commands, 384-pixel images,
   * no variable tape width, no Ethernet, and ENVD with FP.
   */
  private PrinterCapabilities() {
  }

  public static PrinterCapabilities fiscal() {
    PrinterCapabilities capabilities = new PrinterCapabilities();
    capabilities.fiscalDevice = true;
    return capabilities;
  }

  /**
   * The fiscal flag is already false by default, so fiscal() and nonFiscal() differ only in that
   * one flag.
   */
  public static PrinterCapabilities nonFiscal() {
    PrinterCapabilities capabilities = new PrinterCapabilities();
    capabilities.fiscalDevice = false;
    return capabilities;
  }

  /**
   * No modifier clears this flag once it is set.
   */
  public PrinterCapabilities internal() {
    this.internalDevice = true;
    return this;
  }

  public PrinterCapabilities withMaxQRCode(int maxQRCodeLength) {
    this.maxQRCodeLength = maxQRCodeLength;
    return this;
  }

  public PrinterCapabilities withoutCutter() {
    this.hasCutter = false;
    return this;
  }

  public boolean isFiscalDevice() {
    return fiscalDevice;
  }

  public int getMaxQRCodeLength() {
    return maxQRCodeLength;
  }

  public boolean isInternalDevice() {
    return internalDevice;
  }

  public boolean hasCutter() {
    return hasCutter;
  }

  public int getMaxWidth() {
    return maxWidth;
  }

  public PrinterCapabilities setMaxWidth(int maxWidth) {
    this.maxWidth = maxWidth;
    return this;
  }

  public Font getSlipFont() {
    return slipFont;
  }

  public PrinterCapabilities setSlipFont(Font slipFont) {
    this.slipFont = slipFont;
    return this;
  }

  public PrinterCapabilities withVariableTapeWidth() {
    this.hasVariableTapeWidth = true;
    return this;
  }

  public boolean hasVariableTapeWidth() {
    return hasVariableTapeWidth;
  }

  /**
   * The only way to clear the ENVD-with-FP flag, which starts as true; in PiritModel only UNKNOWN
   * applies it.
   */
  public PrinterCapabilities envdWithoutFP() {
    this.isENVDWithFP = false;
    return this;
  }

  public boolean isEnvdDeviceWithFP() {
    return this.isENVDWithFP;
  }

  public PrinterCapabilities setMaxRequisitesLength(int maxRequisitesLength) {
    this.maxRequisitesLength = maxRequisitesLength;
    return this;
  }

  public int getMaxRequisitesLength() {
    return maxRequisitesLength;
  }

  public int getMaxPrintCommandLength() {
    return maxPrintCommandLength;
  }

  public PrinterCapabilities setMaxPrintCommandLength(int maxPrintCommandLength) {
    this.maxPrintCommandLength = maxPrintCommandLength;
    return this;
  }

  public PrinterCapabilities withEthernet() {
    this.hasEthernet = true;
    return this;
  }

  public boolean hasEthernet() {
    return this.hasEthernet;
  }

  public int getImageWidth() {
    return imageWidth;
  }

  public PrinterCapabilities setImageWidth(int imageWidth) {
    this.imageWidth = imageWidth;
    return this;
  }
}
