/*
 * Describes one fiscal-printer licence by a numeric code, a status bit mask and an optional expiry
 * date, and turns codes into display names. Instances come from the constructors, which keep the
 * given status but clear its validity bit once the date has passed, or from ofString, which parses
 * a code with an optional date and builds the status itself. isActivated, isActive and isExpired
 * read only the status bits, while isExpireSoon reads only the date. The licenseNames table,
 * indexed by code, is shared by the constructor, ofString and both name lookups.
 */
package ru.vallera.pos.fiscalprinter;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

import ru.vallera.utils.BytesUtils;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.Now;

public class LicenseInfo implements Serializable {

    private static final long serialVersionUID = -1388159936097746493L;

    private static final String SEPARATOR = "_";

    /**
     * Indexed by licence code, so entry 1 belongs to TAX_20 and entry 11 to INTERNET_TRADING,
     * while entry 0 has no constant; its length of 12 is the bound every method checks before
     * indexing.
     */
    public static final String[] licenseNames = {
            "Всё\u00a0включено",
            "НДС\u00a020%",
            "Дримкас\u00a0ОФД",
            "ФФД\u00a01.05 с\u00a01\u00a0июля\u00a02019",
            "Продажа маркированной продукции",
            "Приемка маркированной продукции",
            "ФФД\u00a01.1",
            "Дримкас\u00a0Старт",
            "Подписка\u00a0на Дримкас\u00a0Ключ",
            "ЕГАИС\u00a0контроль\u00a0МРЦ",
            "Документооборот\u00a0ЕГАИС",
            "Применение\u00a0ККТ для\u00a0расчётов в\u00a0сети\u00a0интернет"
    };

    public static final int TAX_20 = 1;
    public static final int CYNELIN_OFD = 2;
    public static final int FFD_1_05 = 3;
    public static final int SALE_MARKED = 4;
    public static final int EDO = 5;
    public static final int FFD_1_1 = 6;
    public static final int CYNELIN_START = 7;
    public static final int RENEW_SUBSCRIPTION = 8;
    public static final int EGAIS_MRP = 9;
    public static final int EGAIS_ACCEPTANCE = 10;
    public static final int INTERNET_TRADING = 11;

    /**
     * Maps each key code from CYNELIN_KEY_CODES to the licence codes it covers: EDO covers EDO,
     * EGAIS_MRP and EGAIS_ACCEPTANCE, every other key only itself.
     */
    public final static Map<Integer, List<Integer>> CYNELIN_KEYS = new HashMap<>();
    /**
     * Fixed-size list; adding a key code here also adds its entry to CYNELIN_KEYS.
     */
    public final static List<Integer> CYNELIN_KEY_CODES = Arrays.asList(RENEW_SUBSCRIPTION,
            EDO, INTERNET_TRADING, CYNELIN_START);

    static {
        CYNELIN_KEY_CODES.forEach(
                key -> {
                    if (key == EDO) {
                        CYNELIN_KEYS.put(key, Arrays.asList(EDO, EGAIS_MRP, EGAIS_ACCEPTANCE));
                    } else {
                        CYNELIN_KEYS.put(key, Collections.singletonList(key));
                    }
                }
        );
    }

    // бит 0 - лицензия активирована, бит 1 - лицензия действует (не просрочена)
    private int status;
    private final int code;
    private final String description;
    @Nullable
    private LocalDate expireDate;

    public LicenseInfo(int code, int status, @Nullable String description, @Nullable LocalDate expireDate) {
        this.code = code;
        this.status = status;
        // In-range codes always take their table name and drop the passed description, so new
        // LicenseInfo(15, 0, "X", null) keeps "X" while code 3 ignores it.
        this.description = code < licenseNames.length ? licenseNames[code] : description;
        this.expireDate = expireDate;

        // Only lowers the status: bit 1 is cleared when the date is before today and never set
        // here, so a licence expiring today stays valid and a null date never expires.
        if (this.expireDate != null && BytesUtils.hasBit(this.status, 1)) {
            if (this.expireDate.isBefore(Now.localDate())) {
                this.status = BytesUtils.setBit(this.status, 1, false);
            }
        }
    }

    public LicenseInfo(int code) {
        this(code, 0, null, null);
    }

    public LicenseInfo(int code, int status) {
        this(code, status, null, null);
    }

    /**
     * Without the separator, substringBefore returns the whole text, so "8" yields code 8 with no
     * date; a non-numeric code throws NumberFormatException, and a code above 11 returns null.
     */
    public static LicenseInfo ofString(String keyValue) {
        int code = Integer.parseInt(StringUtils.substringBefore(keyValue, SEPARATOR));
        if (code > licenseNames.length - 1) {
            return null;
        }
        String description = licenseNames[code];
        LocalDate expireDate = null;
        if (StringUtils.contains(keyValue, SEPARATOR)) {
            String expire = StringUtils.substringAfter(keyValue, SEPARATOR);
            // The first pattern is tried, then the second; if both fail, the second parse's
            // exception reaches the caller.
            try {
                expireDate = LocalDate.parse(expire, Pattern.DDMMYYYY_dash.formatter());
            } catch (Exception e) {
                expireDate = LocalDate.parse(expire, Pattern.DDMMYY.formatter());
            }
        }

        int status = 0;
        // Every parsed licence is marked activated; bit 1 is set when there is no date or today is
        // on or before it, so the constructor's own check then changes nothing.
        status = BytesUtils.setBit(status, 0, true);
        status = BytesUtils.setBit(status, 1, expireDate == null || Now.localDate().compareTo(expireDate) <= 0);

        return new LicenseInfo(code, status, description, expireDate);
    }

    /**
     * Maps a licence code to the product name shown to the user. Codes 0, CYNELIN_START and
     * INTERNET_TRADING fall through to their table name.
     */
    public static String getLicenseName(int code) {
        // Codes past the table get a new instance whose description is null, so the result is the
        // fallback text ending in the code, e.g. 15 gives the text followed by 15.
        if (code > licenseNames.length - 1) {
            return StringUtils.defaultIfBlank(new LicenseInfo(code).getDescription(), "Услуга №" + code);
        }
        switch (code) {
            case TAX_20:
            case FFD_1_05:
            case SALE_MARKED:
            case FFD_1_1:
                return "Дримкас\u00a0Ключ";
            case EDO:
                return "Дримкас\u00a0Учёт";
            case RENEW_SUBSCRIPTION:
                return "Дримкас\u00a0Ключ";
            case EGAIS_MRP:
                return "Дримкас\u00a0Учёт";
            case EGAIS_ACCEPTANCE:
                return "Дримкас\u00a0Учёт";
            default:
                return licenseNames[code];
        }
    }

    public int getCode() {
        return code;
    }

    public int getStatus() {
        return status;
    }

    public LicenseInfo setStatus(int status) {
        this.status = status;
        return this;
    }

    @Nullable
    public LocalDate getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(@Nullable LocalDate expireDate) {
        this.expireDate = expireDate;
    }

    /**
     * Equality and hashCode use only code and expiry date; status and description are ignored, so
     * one licence before and after activation compares equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LicenseInfo that = (LicenseInfo) o;
        return code == that.code &&
                Objects.equals(expireDate, that.expireDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, expireDate);
    }

    public String getDescription() {
        return description;
    }

    public boolean isExpireSoon() {
        return isExpireSoon(10L);
    }

    /**
     * Counts whole days from today to the expiry date with both bounds inclusive, so with 10 days
     * an expiry today (0) or in 10 days is soon, while 11 days or yesterday (-1) is not.
     */
    private boolean isExpireSoon(long soonDays) {
        if (expireDate == null)
            return false;
        long days = ChronoUnit.DAYS.between(Now.localDate(), expireDate);
        return days >= 0 && days <= soonDays;
    }

    public boolean isActivated() {
        return BytesUtils.hasBit(status, 0);
    }

    public boolean isActive() {
        return BytesUtils.hasBit(status, 0) && BytesUtils.hasBit(status, 1);
    }

    /**
     * An unactivated licence is neither active nor expired, whatever bit 1 holds.
     */
    public boolean isExpired() {
        return BytesUtils.hasBit(status, 0) && !BytesUtils.hasBit(status, 1);
    }

    @Override
    public String toString() {
        return "LicenseInfo{" +
                "code=" + code +
                ", status=" + status +
                ", description='" + description + '\'' +
                ", expireDate=" + (expireDate != null ? expireDate.format(Pattern.DDMMYYYY_dots.formatter()) : "Бессрочно") +
                '}';
    }

    public String getCynelinKeyDescription() {
        // Unlike getLicenseName, this falls back on the instance's own description first, and
        // remaps only RENEW_SUBSCRIPTION and EDO, with ordinary spaces in place of non-breaking
        // ones.
        if (code > licenseNames.length - 1) {
            return StringUtils.defaultIfBlank(getDescription(), "Услуга №" + code);
        }
        switch (code) {
            case RENEW_SUBSCRIPTION:
                return "Дримкас Ключ";
            case EDO:
                return "Дримкас Учёт";
            default:
                return licenseNames[code];
        }
    }
}
