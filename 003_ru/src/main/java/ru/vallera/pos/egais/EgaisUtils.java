/*
 * Static helpers for alcohol excise stamps and product barcodes: regex checks for the old and new
 * stamp layouts, random stamps in both layouts, reading the alcohol code out of an old stamp, EAN
 * check-digit validation, and grading how close a UTM certificate is to expiry. A random old stamp
 * built from an alcohol code stores that code where extractAlcoCodeFromExcise reads it, so the two
 * round-trip.
 */
package ru.vallera.pos.egais;

import java.math.BigInteger;
import java.time.Period;
import java.time.ZonedDateTime;
import java.util.regex.Pattern;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;

public class EgaisUtils {

    /**
     * indexOfAny finds these anywhere in the code, not only at its start, so isExcise also classes
     * "1261" as non-excise.
     */
    private static final String[] NON_EXCISE_ALCOHOL = {"261", "262", "263", "500", "510", "520"};
    /**
     * Used only with matches(), which needs the whole input to match one alternative: either the
     * 68-character layout or exactly 40 alphanumerics.
     */
    private static final Pattern OLD_EXCISE_PATTERN = Pattern.compile("^\\d\\d[a-zA-Z0-9]{21}\\d[0-1]\\d[0-3]\\d{10}[a-zA-Z0-9]{31}|[a-zA-Z0-9]{40}$");
    /**
     * 21 digits followed by 129 alphanumerics, 150 characters in all, which is the shape
     * randomNewExcise produces.
     */
    private static final Pattern NEW_EXCISE_PATTERN = Pattern.compile("\\d{3}\\d{3}\\d{8}\\d{7}[a-zA-Z0-9]{129}");
    private static final Period CHECK_EXPIRATION_PERIOD = Period.ofDays(7);
    private static final Pattern BARCODE_PATTERN = Pattern.compile("^\\d{8}|\\d{13}|\\d{12}|\\d{14}$");

    public static void main(String[] args) {
        System.out.println(isExciseValid("010460043993268021E%gZ%h,8005118000"));
    }

    public static String randomNewExcise() {
        return RandomStringUtils.randomNumeric(21) + RandomStringUtils.randomAlphanumeric(129).toUpperCase();
    }

    private static String randomOldExcise() {
        return RandomStringUtils.randomNumeric(2) + "N" +
                    RandomStringUtils.randomAlphanumeric(20) +
                    RandomStringUtils.randomNumeric(1) +
                    "1" +
                    RandomStringUtils.randomNumeric(1) +
                    "0" +
                    RandomStringUtils.randomNumeric(10) +
                    RandomStringUtils.randomAlphanumeric(31
            );
    }

    /**
     * The alcohol code goes into positions 7-18 in base 36, padded to 12 characters. It must
     * contain decimal digits with at least one non-zero, because stripping the leading zeros of an
     * all-zero code leaves an empty string that BigInteger rejects, and it must be below 36^12 to
     * fit. For example "0000000000000000100" becomes "2s", padded and upper-cased to
     * "00000000002S", and extraction reads 2*36+28 = 100 back as the same 19 digits.
     */
    public static String randomOldExcise(String alcoCode) {
        if (StringUtils.isEmpty(alcoCode)) {
            return randomOldExcise().toUpperCase();
        }
        BigInteger b = new BigInteger(StringUtils.stripStart(alcoCode, "0"));
        String pdf = RandomStringUtils.randomNumeric(2) + "N" +
                RandomStringUtils.randomAlphanumeric(4) + // not used
                StringUtils.leftPad(b.toString(36),12,'0') +
                RandomStringUtils.randomAlphanumeric(4) + // not used
                RandomStringUtils.randomNumeric(1) +
                RandomStringUtils.random(1, new char[]{'0', '1'}) +
                RandomStringUtils.randomNumeric(1) +
                RandomStringUtils.random(1, new char[]{'0', '1', '2', '3'}) +
                RandomStringUtils.randomNumeric(10) +
                RandomStringUtils.randomAlphanumeric(31);
        return pdf.toUpperCase();
    }

    public static boolean nonExcise(String exciseBarcode) {
        return !isExciseValid(exciseBarcode);
    }

    public static boolean isExcise(String vCode) {
        return StringUtils.isNotBlank(vCode) &&
                StringUtils.indexOfAny(vCode, NON_EXCISE_ALCOHOL) < 0;
    }

    /*
     * Old excise marks carry the alcohol code in base 36 at positions 7-18;
     * it is returned in decimal, left-padded with zeros to 19 digits.
     */
    public static String extractAlcoCodeFromExcise(String exciseBarcode) {
        if (exciseBarcode != null && OLD_EXCISE_PATTERN.matcher(exciseBarcode).matches()) {
            String substring = StringUtils.substring(exciseBarcode, 7, 19);
            String result = new BigInteger(substring, 36).toString();
            return StringUtils.leftPad(result, 19, '0');
        }
        return null;
    }

    public static boolean isProductBarcodeValid(String barcode) {
        // Input must be non-null; the regex runs first, so isEANValid only sees 8, 12, 13 or 14
        // digits and toNumber cannot throw on this path.
        return BARCODE_PATTERN.matcher(barcode).matches() && isEANValid(barcode);
    }

    public static boolean isExciseValid(String excise) {
        return StringUtils.isNotBlank(excise) && (NEW_EXCISE_PATTERN.matcher(excise).matches() || OLD_EXCISE_PATTERN.matcher(excise).matches());
    }

    public static boolean isNewExcise(String excise) {
    	return excise != null && NEW_EXCISE_PATTERN.matcher(excise).matches();
    }

	/*
	 * Checks the EAN check digit: the code is reversed, the first character is the check digit,
	 * the remaining digits are summed with weight 3 at odd positions and 1 at even positions,
	 * and the check digit must complete the sum to a multiple of 10.
	 */
    private static boolean isEANValid(String ean) {
        ean = new StringBuilder(ean).reverse().toString();
        int checksum = toNumber(ean.charAt(0));
        int sum = 0;
        for (int i = 1; i < ean.length(); i++) {
            int digit = toNumber(ean.charAt(i));
            sum += (i % 2 == 0) ? digit : digit * 3;
        }
        int remainder = sum % 10;
        // For "12345670", reversed to "07654321": 7*3+6+5*3+4+3*3+2+1*3 = 60, remainder 0, so the
        // check digit must be 0, and it is.
        return checksum == ((remainder == 0) ? 0 : 10 - remainder);
    }

    private static int toNumber(char letter) {
        if (Character.isDigit(letter)) {
            return Character.digit(letter, 10);
        }
        throw new IllegalArgumentException("Ошибка преобразования символа в число");
    }

    /**
     * A missing or already past expiry gives FAIL, one before now plus 7 days gives WARNING, and
     * any later one gives SUCCESS. An expiry exactly at now is not before now, so it gives
     * WARNING, while one exactly 7 days ahead gives SUCCESS.
     */
    public static StatusType getUtmTokenCertificateExpirationType(ZonedDateTime now, ZonedDateTime expireOn) {
        if (expireOn == null || expireOn.isBefore(now)) {
            return StatusType.FAIL;
        }
        else if (expireOn.isBefore(now.plus(CHECK_EXPIRATION_PERIOD))) {
            return StatusType.WARNING;
        }
        else {
            return StatusType.SUCCESS;
        }
    }
}
