/*
 * Static helpers for the Pirit driver: fitting cashier names to field length, building the
 * marking-code string for the old or new marking table, parsing a semicolon-separated license
 * string, and computing the XOR checksum of cp866-encoded packets.
 */
package ru.vallera.pos.fiscalprinter.pirit;

import java.nio.charset.Charset;
import java.time.LocalDate;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jetbrains.annotations.Nullable;

import ru.vallera.pos.fiscalprinter.LicenseInfo;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Cashier;
import ru.cynelin.edo.ParsedExciseBarcode;

public class PiritUtils {

  public static final Charset ENCODING = Charset.forName("cp866");
  private static final int CASHIER_NAME_MAX_LENGTH = 26;
  private static final int CASHIER_NAME_MAX_LENGTH_FN = 64;
  /**
   * Zero-width split after every second character counted from the previous match, so "ABCDE"
   * becomes "AB", "CD", "E".
   */
  private static final Pattern SPLIT_PATTERN = Pattern.compile("(?<=\\G.{2})");

  /**
   * A null cashier is replaced by an empty one so the null-safe name getter still applies; the old
   * table keeps only the first 26 characters of the name.
   */
  static String formatCashierName(Cashier cashier, boolean newTable) {
    Cashier nullSafeCashier = cashier != null ? cashier : new Cashier();

    return newTable ? formatCashierNameFn(nullSafeCashier) : StringUtils.left(nullSafeCashier.getNullSafeName(), CASHIER_NAME_MAX_LENGTH);
  }

  /**
   * Puts the INN and '&' in front when an INN is present, so INN "123" and name "Ivanov" give
   * "123&Ivanov"; the whole string is then cut to 64 characters, which shortens the name before
   * the INN.
   */
  private static String formatCashierNameFn(Cashier cashier) {
    String name = cashier.getInn() != null ? cashier.getInn() + '&' : "";
    name += cashier.getNullSafeName();
    return StringUtils.left(name, CASHIER_NAME_MAX_LENGTH_FN);
  }

  /**
   * Метод декодирует двумерный ШК с марочным кодом и возвращает строку, пригодную для подачи ККТ в этом виде.
   *
   * @param newTable - флаг, передающий информацию об используемой таблице цифровых маркировок
   */
  public static String formatExcise(boolean newTable, String rawBarcode, ParsedExciseBarcode parsedBarcode) {
    if (parsedBarcode == null) return null;
    if (newTable) {
      String barcode = parsedBarcode.getBarcode();
      // если шк из кода маркировки, то формируем по-особому.
      if (!parsedBarcode.isBox() && parsedBarcode.getCryptoTail() != null) {
        return
            StringUtils.substringBefore(barcode, parsedBarcode.getCryptoTail())
                + (char) 29
                + StringUtils.substringAfter(barcode, parsedBarcode.getGtin().getValue());
      } else {
        return barcode;
      }
    } else {
      if (parsedBarcode.getGtin() == null) {
        return null;
      }

      StringBuilder ret = new StringBuilder();

      // Old table: each two-character chunk of the raw barcode gets a leading '$'; then the GTIN
      // left part follows as 12 uppercase hex digits in '$'-prefixed pairs (255 gives
      // "$00$00$00$00$00$FF"), and the right part is appended as is.
      String[] markSplit = SPLIT_PATTERN.split(rawBarcode);
      for (String mark : markSplit) {
        ret.append('$').append(mark);
      }

      String hexstr = StringUtils.leftPad(Long.toHexString(parsedBarcode.getGtin().getLeft()), 12, '0').toUpperCase();
      String[] gtinSplit = SPLIT_PATTERN.split(hexstr);
      for (String gtinElem : gtinSplit) {
        ret.append('$').append(gtinElem);
      }

      ret.append(parsedBarcode.getGtin().getRight());

      return ret.toString();
    }
  }

  /**
   * Парсит строку, хранящую лицензию. Формат строки: "код;ключ;значение;дата окончания"
   */
  public static LicenseInfo parseLicense(String str) {
    // StringUtils.split drops empty fields, and at least three fields are needed or the result is
    // null; a negative or non-numeric code also gives null, a non-numeric value gives 0, and with
    // only three fields reading arr[3] throws inside both caught blocks, leaving the date null.
    String[] arr = StringUtils.split(str, ";");
    if (arr != null && arr.length >= 3) {
      int hwCode = NumberUtils.toInt(arr[0], -1);
      if (hwCode < 0) {
        return null;
      }
      @Nullable LocalDate until = null;
      try {
        until = StringUtils.isBlank(arr[3]) ? null
            : LocalDate.parse(arr[3], ru.cynelin.utils.formatters.Pattern.DDMMYY_dots.formatter());
      } catch (Exception ignored) {
        try {
          until = StringUtils.isBlank(arr[3]) ? null
              : LocalDate.parse(arr[3], ru.cynelin.utils.formatters.Pattern.DDMMYYYY_dots.formatter());
        } catch (Exception ignore) {
        }
      }
      return new LicenseInfo(hwCode, NumberUtils.toInt(arr[2], 0), arr[1], until);
    }
    return null;
  }

  /**
   * Расчёт контрольной суммы пакета
   * со второго байта и до последнего включительно
   * исключающие или ( XOR )
   * результат помещается не более чем в один байт.
   */
  public static int calculateCrc(byte[] rawPacket) {
    int crc = 0;
    for (int idx = 1; idx < rawPacket.length; idx++) {
      // The 0xff mask cancels the sign extension of negative bytes and keeps the result in 0..255;
      // the first byte is skipped, so {0x02, 0x41, 0x42} gives 0x03, and arrays of length 0 or 1
      // give 0.
      crc = (crc ^ rawPacket[idx]) & 0xff;
    }
    return crc;
  }

  public static int calculateCrc(String str) {
    return calculateCrc(str.getBytes(ENCODING));
  }
}
