package ru.vallera.utils;

import com.mifmif.common.regex.Generex;

import java.math.BigInteger;
import java.time.Period;
import java.time.ZonedDateTime;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.egais.StatusType;

import static org.apache.commons.lang3.RandomStringUtils.random;
import static org.apache.commons.lang3.RandomStringUtils.randomAlphanumeric;
import static org.apache.commons.lang3.RandomStringUtils.randomNumeric;
import static org.apache.commons.lang3.StringUtils.defaultIfBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.leftPad;
import static org.apache.commons.lang3.StringUtils.length;
import static org.apache.commons.lang3.StringUtils.substring;

/**
 * Утилиты работы с акцизными и алкогольными марками ЕГАИС
 *
 */
public class EgaisUtils {

    // список префиксов алкогольных марок, для которых не действуют проверки акцизных марок:
    private static final String[] NON_EXCISE_ALCOHOL = {"2606","2607", "2608", "261", "262", "263", "500", "510", "520"};

    /**
     * Matches a 150-character new-format mark. It has two 3-digit groups, an 8-digit group and a
     * last 3-digit group, none of them all zeros. These are followed by month 01-12, a two-digit
     * year 18-99 and 129 uppercase letters or digits.
     */
    private static final String NEW_EXCISE_REGEX = "([1-9]\\d{2}|\\d([1-9]\\d|\\d[1-9])){2}([1-9]\\d{7}|\\d([1-9]\\d{6}|\\d([1-9]\\d{5}|\\d([1-9]\\d{4}|\\d([1-9]\\d{3}|\\d([1-9]\\d{2}|\\d([1-9]\\d|\\d[1-9])))))))(0[1-9]|1[0-2])(1[8-9]|[2-9][0-9])([1-9]\\d{2}|\\d([1-9]\\d|\\d[1-9]))[0-9A-Z]{129}";
    /**
     * The alternatives differ by length: 150 for the new format, 68 for the old one
     * (2+21+1+1+1+1+10+31), and 40 digits. A 40-digit code passes isExciseValid but neither
     * isNewExcise nor isOldExcise.
     */
    private static final Pattern EXCISE_PATTERN = Pattern.compile(NEW_EXCISE_REGEX + "|\\d\\d[a-zA-Z0-9]{21}\\d[0-1]\\d[0-3]\\d{10}[a-zA-Z0-9]{31}|[0-9]{40}");

    // за сколько до истечения срока сертификата выдается предупреждение
    private static final Period CHECK_EXPIRATION_PERIOD = Period.ofDays(7);

    public static void main(String... args) {
        StringBuilder sb = new StringBuilder("<ce:amclist>").append("\n");
        int count = 17;
        for (int i = 0; i < count; i++) {
            sb.append("    <ce:amc>").append(randomNewExcise()).append("</ce:amc>").append("\n");
        }
        sb.append("</ce:amclist>").append("\n");
        System.out.println(sb);
    }

    /**
     * Сгенерировать случайную КМ в новом формате
     *
     * @return сгенерированная КМ
     */
    public static String randomNewExcise() {
        return new Generex(NEW_EXCISE_REGEX).random().toUpperCase();
    }

    /**
     * Сгенерировать случайную акцизную марку в старом формате
     *
     * @return сгенерированная АМ
     */
    public static String randomOldExcise() {
        return randomOldExcise(randomAlcoCode());
    }

    /**
     * Сгенерировать случайный код алкогольной продукции (АП)
     *
     * @return сгенерированный КАП
     */
    public static String randomAlcoCode() {
        return RandomStringUtils.random(2, new char[]{'0', '1', '2'}) + RandomStringUtils.random(17, new char[]{'1', '2', '3', '4', '5', '6', '7', '8', '9'});
    }

    /**
     * Сгенерировать акцизную марку в старом формате
     * @param kap код алкогольной продукции, к которой привязывается АМ
     * @return сгенерированная АМ
     */
    public static String randomOldExcise(String kap) {
        var number = new BigInteger(
                StringUtils.stripStart(
                        defaultIfBlank(kap, randomAlcoCode()),
                        "0"));

        // The parts add up to 68 characters, and the KAP in base 36 sits at offsets 7 to 18, where
        // extractAlcoCodeFromExcise reads it. The KAP must stay below 36^12 (about 4.7e18) to fit
        // in 12 characters; codes from randomAlcoCode start with 0-2 and always fit.
        String pdf = RandomStringUtils.random(2, new char[]{'1', '2'}) + "N" + randomAlphanumeric(4)
                + StringUtils.leftPad(number.toString(36), 12, '0')
                + randomAlphanumeric(4) + randomNumeric(1) + random(1, new char[]{'0', '1'}) + randomNumeric(1)
                + random(1, new char[]{'0', '1', '2', '3'}) + randomNumeric(10) + randomAlphanumeric(31);

        // randomAlphanumeric yields mixed case, while the pattern accepts both cases.
        return pdf.toUpperCase();
    }

    public static boolean nonExcise(String exciseBarcode) {
        return !isExciseValid(exciseBarcode);
    }

    public static boolean isExciseVCode(String vCode) {
        // Null or blank codes give false, and so does any code starting with a listed prefix, e.g.
        // "2615".
        return isNotBlank(vCode) && Stream.of(NON_EXCISE_ALCOHOL).noneMatch(value -> StringUtils.startsWith(vCode, value));
    }

    /**
     * Извлечь КАП из акцизной марки
     *
     * @param exciseBarcode акцизная марка
     * @return код алкогольной продукци
     */
    public static String extractAlcoCodeFromExcise(String exciseBarcode) {
        if (!isOldExcise(exciseBarcode)) {
            return null;
        }
        String substring = substring(exciseBarcode, 7, 19);
        String result = new BigInteger(substring, 36).toString();
        // Restores the leading zeros stripped during generation, giving 19 digits again.
        return leftPad(result, 19, '0');
    }

    /**
     * Проверка регулярного выражения на соответствие хранящегося в БД акцизного кода
     *
     * @param excise акцизная марка read_barcode
     * @return true если экзисный код
     */
    public static boolean isExciseValid(String excise) {
        return isNotBlank(excise) && EXCISE_PATTERN.matcher(excise).matches();
    }

    public static boolean isNewExcise(String excise) {
        return length(excise) == 150 && EXCISE_PATTERN.matcher(excise).matches();
    }

    public static boolean isOldExcise(String excise) {
        return length(excise) == 68 && EXCISE_PATTERN.matcher(excise).matches();
    }

    public static StatusType getUtmTokenCertificateExpirationType(ZonedDateTime now, ZonedDateTime expireOn) {
        if (expireOn == null || expireOn.isBefore(now)) {
            return StatusType.FAIL;
        }
        // If now is noon on the 1st, the result is WARNING until just before noon on the 8th and
        // SUCCESS from then on. Expiry exactly at now is also WARNING.
        if (expireOn.isBefore(now.plus(CHECK_EXPIRATION_PERIOD))) {
            return StatusType.WARNING;
        }
        return StatusType.SUCCESS;
    }

    public static boolean isVCodeValid(String vCode) {
        int l = length(vCode);
        // Accepts 3 to 5 characters; null has length 0 and fails.
        return l > 2 && l < 6;
    }
}
