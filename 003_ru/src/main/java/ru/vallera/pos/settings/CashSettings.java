/*
 * Holds the cash register's shop, tax, catalog search, payment, shift and mark code options in
 * cash.properties. load() must run before any other method, since all of them go through the cash
 * field. Getters read a key with a fallback; setters change the value in memory and call save(),
 * which writes the whole file back, so every change is stored at once. Several getters parse
 * structured text (time zone, search types, hot keys, tax values) and fall back or rewrite on bad
 * input, while getTaxModeSelectType and getSwitchTax22Time throw on an unparsable value.
 */
package ru.vallera.pos.settings;

import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.catalog.SearchBy;
import ru.vallera.pos.catalog.SearchType;
import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.vallera.pos.fiscalprinter.TaxModeSelectType;
import ru.vallera.pos.key.KeyEventType;
import ru.cynelin.start.catalog.GoodsAttribute;
import ru.cynelin.start.catalog.Tax;
import ru.cynelin.start.configuration.SafeConfiguration;

@SuppressWarnings("unused")
public class CashSettings implements Settings<CashSettings> {

    private static final Logger log = LoggerFactory.getLogger(CashSettings.class);

    private final Path cashSettingsPath = CONFIG_PATH.resolve("cash.properties");
    private SafeConfiguration cash;

    /**
     * This zone is used whenever timeZone is missing or is not a valid zone id.
     */
    private static final ZoneId DEFAULT_TIME_ZONE = ZoneId.of("Europe/Moscow");
    /**
     * These fixed cutoff dates are returned by getEnvdExpiredDate and getSummarizeExpiredDate;
     * unlike the skip flags kept alongside them, they are not read from the file.
     */
    private static final LocalDate ENVD_EXPIRED_DATE = LocalDate.of(2021, Month.JANUARY, 1);
    private static final LocalDate SUMMARIZE_EXPIRED_DATE = LocalDate.of(2021, Month.FEBRUARY, 1);

    @Override
    public CashSettings load() {
        try {
            cash = SafeConfiguration.loadProperties(cashSettingsPath);
            return this;
        } catch (Exception e) {
            throw new RuntimeException("Unable to load properties", e);
        }
    }

    public void setTimeZone(ZoneId timeZone) {
        // The zone id text is stored, for example "Europe/Moscow", and getTimeZone reads it back
        // through ZoneId.of.
        cash.setProperty("timeZone", timeZone.getId());
        save();
    }

    public ZoneId getTimeZone() {
        // An unknown zone id is ignored without logging and the default zone is returned; the bad
        // value stays in the file.
        String value = cash.getString("timeZone");
        if (value != null) {
            try {
                return ZoneId.of(value);
            } catch (Exception ignored) {
            }
        }
        return DEFAULT_TIME_ZONE;
    }

    /**
     * Days a sold mark code is kept to refuse selling it again; 0: not checked.
     */
    public int getMarkCodesSaleInterval() {
        return cash.getIntSafe("markCodesSaleInterval", 0);
    }

    public void setMarkCodesSaleInterval(int days) {
        cash.setProperty("markCodesSaleInterval", days);
        save();
    }

    public long getTimeDifference() {
        return cash.getIntSafe("timeDifference", 0);
    }

    public void setTimeDifference(long timeDifference) {
        cash.setProperty("timeDifference", timeDifference);
        save();
    }

    public void setLastManualTimeCorrection(long lastManualTimeCorrection) {
        cash.setProperty("lastManualTimeCorrection", lastManualTimeCorrection);
        save();
    }

    public long getLastManualTimeCorrection() {
        return cash.getLongSafe("lastManualTimeCorrection", 0L);
    }

    /**
     * Food service: a mark code is not written off on each sale.
     */
    public boolean isNotWriteoffOnSale() {
        return cash.getBooleanSafe("notWriteoffOnSale", false);
    }

    public boolean isUseSummarizeCash() {
        return cash.getBooleanSafe("useSummarizeCash", false);
    }

    public void setUseSummarizeCash(boolean useSummarizeCash) {
        cash.setProperty("useSummarizeCash", useSummarizeCash);
        save();
    }

    public Tax getSummarizeTax() {
        // Unset means NDS_0. The text is mapped through Tax.of, and when the resulting constant's
        // name differs from the stored text, that name is written back, so the file ends up
        // holding the constant's name and later reads match directly.
        String summarizeTax = cash.getString("summarizeTax", Tax.NDS_0.name());
        Tax result = Tax.of(summarizeTax);
        if (!result.name().equals(summarizeTax)) {
            setSummarizeTax(result);
        }
        return result;
    }

    public void setSummarizeTax(Tax tax) {
        // A null tax is stored as null through Objects.toString.
        cash.setProperty("summarizeTax", Objects.toString(tax, null));
        save();
    }

    public boolean isUseOutflow() {
        // The key in the file is useBuyingMode, not useOutflow.
        return cash.getBooleanSafe("useBuyingMode", false);
    }

    public void setUseOutflow(boolean useOutflow) {
        cash.setProperty("useBuyingMode", useOutflow);
        save();
    }

    public boolean isPrintDepartReport() {
        return cash.getBooleanSafe("printDepartReport", false);
    }

    public void setPrintDepartReport(boolean printDepartReport) {
        cash.setProperty("printDepartReport", printDepartReport);
        save();
    }

    public boolean isAutoWithdrawal() {
        return cash.getBooleanSafe("autoWithdrawal", false);
    }

    public void setIsAutoWithdrawal(boolean isAutoWithdrawal) {
        cash.setProperty("autoWithdrawal", isAutoWithdrawal);
        save();
    }

    public boolean isCashInAfterOpenShift() {
        return cash.getBooleanSafe("cashInAfterOpenShift", false);
    }

    public void setIsCashInAfterOpenShift(Boolean value) {
        cash.setProperty("cashInAfterOpenShift", value);
        save();
    }

    public boolean isCashOutBeforeCloseShift() {
        return cash.getBooleanSafe("cashOutBeforeCloseShift", false);
    }

    public void setIsCashOutBeforeCloseShift(Boolean value) {
        cash.setProperty("cashOutBeforeCloseShift", value);
        save();
    }

    public boolean isDatabaseBackupBeforeCloseShift() {
        return cash.getBooleanSafe("databaseBackupBeforeCloseShift", false);
    }

    public void setIsDatabaseBackupBeforeCloseShift(Boolean value) {
        cash.setProperty("databaseBackupBeforeCloseShift", value);
        save();
    }

    public boolean isFoolsDayNotCompleted() {
        // The value is stored as a completed flag and inverted here, so an unset key reads as not
        // completed.
        return !cash.getBooleanSafe("foolsDayCompleted", false);
    }

    public void setFoolsDayCompleted(boolean completed) {
        cash.setProperty("foolsDayCompleted", completed);
        save();
    }

    /** The ordinal of the shift screen banner shown last, -1 when none was shown. */
    public int getLastBannerDisplayed() {
        return cash.getIntSafe("lastBannerDisplayed", -1);
    }

    public void setLastBannerDisplayed(int ordinal) {
        cash.setProperty("lastBannerDisplayed", ordinal);
        save();
    }

    public boolean isUseVacuumDBBeforeCloseShift() {
        return cash.getBooleanSafe("useVacuumDBBeforeCloseShift", false);
    }

    public boolean isPrintGoodsReportAfterCloseShift() {
        return cash.getBooleanSafe("printGoodsReportAfterCloseShift", false);
    }

    /** When VAT 20% becomes 22% (ISO date-time, e.g. 2026-01-01T00:00); 1 January 2026 unless set. */
    public LocalDateTime getSwitchTax22Time() {
        // A malformed value has no fallback: LocalDateTime.parse throws DateTimeParseException to
        // the caller.
        return LocalDateTime.parse(cash.getString("switchTax22Time", "2026-01-01T00:00"));
    }

    public void save() {
        // Writes the entire in-memory configuration to cash.properties; every setter in this class
        // calls it right after its change.
        SafeConfiguration.writeProperties(cashSettingsPath, cash);
    }

    public String getShopAddress() {
        return cash.getString("shopAddress");
    }

    public String getShopINN() {
        return cash.getString("shopINN");
    }

    public String getShopKPP() {
        return cash.getString("shopKPP");
    }

    public int getStoredShifts() {
        // Fixed at 366 and not read from the file.
        return 366;
    }

    public String getShopOrganization() {
        return cash.getString("shopOrganization");
    }

    public long getCashNumber() {
        return cash.getLongSafe("cashNumber", 1L);
    }

    public void setCashNumber(long cashNumber) {
        cash.setProperty("cashNumber", cashNumber);
        save();
    }

    public boolean isScreenSaverActive() {
        return cash.getBooleanSafe("screenSaverActive", false);
    }

    public Duration getScreenSaverTime() {
        // The value is stored in seconds; unset gives 600 s, which is 10 minutes.
        return Duration.ofSeconds(cash.getIntSafe("screenSaverTime", 600));
    }

    public String getShopName() {
        return cash.getString("shopName");
    }

    public boolean isGroupGoodsReportByCashier() {
        return cash.getBooleanSafe("groupGoodsReportByCashier", false);
    }

    /** Where deferred orders are kept: "local" (this cash, the default) or "remote" (the server). */
    public boolean isLocalOrdersStorage() {
        // Any other stored value makes both this and isRemoteOrdersStorage return false.
        return "local".equals(cash.getString("ordersStorage", "local"));
    }

    public boolean isRemoteOrdersStorage() {
        return "remote".equals(cash.getString("ordersStorage", "local"));
    }

    public void setShopAddress(String shopAddress) {
        cash.setString("shopAddress", shopAddress);
        save();
    }

    public void setShopName(String shopName) {
        cash.setString("shopName", shopName);
        save();
    }

    public void setShopINN(String shopINN) {
        cash.setString("shopINN", shopINN);
        save();
    }

    public void setShopKPP(String shopKPP) {
        cash.setString("shopKPP", shopKPP);
        save();
    }

    public void setShopOrganization(String shopOrganization) {
        cash.setString("shopOrganization", shopOrganization);
        save();
    }

    public TaxMode getDefaultTaxMode() {
        // What an unset or unknown name resolves to is decided by TaxMode.getForNameOrDefault.
        return TaxMode.getForNameOrDefault(cash.getString("defaultTaxMode"));
    }

    public void setDefaultTaxMode(TaxMode taxMode) {
        cash.setProperty("defaultTaxMode", taxMode.name());
        save();
    }

    public String getPaymentPlace() {
        return cash.getString("paymentPlace");
    }

    public void setPaymentPlace(String paymentPlace) {
        cash.setString("paymentPlace", paymentPlace);
        save();
    }

    public boolean isUseBarter() {
        return cash.getBooleanSafe("useBarter", false);
    }

    public void setUseBarter(boolean useBarter) {
        cash.setProperty("useBarter", useBarter);
        save();
    }

    public boolean isUseDefer() {
        return cash.getBooleanSafe("useDefer", false);
    }

    public void setUseDefer(boolean useDefer) {
        cash.setProperty("useDefer", useDefer);
        save();
    }

    public int getDeferCount() {
        return cash.getIntSafe("deferCount", 1);
    }

    public void setDeferCount(int deferCount) {
        cash.setProperty("deferCount", deferCount);
        save();
    }

    /** The most marked positions one check may hold; 0 or less: no limit. */
    public int getMarkedGoodsCount() {
        return cash.getIntSafe("markedGoodsCount", 0);
    }

    public boolean isSelectPaymentMethods() {
        return cash.getBoolean("selectPaymentMethods", false);
    }

    public void setSelectPaymentMethods(Boolean value) {
        cash.setProperty("selectPaymentMethods", value);
        save();
    }

    public EnumSet<SearchType> getSearchSettings() {
        // The value is stored as comma-separated SearchType names, as setSearchSettings writes
        // them. Any parse failure is logged and falls back to every type: an unknown or
        // space-padded name makes valueOf throw, and a value such as "," splits into no names, so
        // EnumSet.copyOf rejects the empty list.
        String s = cash.getString("catalogSearch");
        if (s != null) {
            try {
                return EnumSet.copyOf(Stream.of(s.split(","))
                        .map(SearchType::valueOf)
                        .collect(Collectors.toList()));
            } catch (Exception e) {
                log.error("Error on parse catalogSearch", e);
            }
        }
        return EnumSet.allOf(SearchType.class);
    }

    public void setSearchSettings(EnumSet<SearchType> searchSettings) {
        // Writes the names joined by commas, the form getSearchSettings splits.
        cash.setString("catalogSearch", searchSettings.stream().map(Enum::name).collect(Collectors.joining(",")));
        save();
    }

    public SearchBy getCatalogSearchByNameType() {
        String s = cash.getString("catalogSearchByNameType");
        // LIKE is the default; it is kept, and the failure logged, when the stored name is not a
        // SearchBy constant.
        SearchBy result = SearchBy.LIKE;
        if (s != null) {
            try {
                result = SearchBy.valueOf(s);
            } catch (Exception e) {
                log.error("Error on parse catalogSearchByNameType", e);
            }
        }
        return result;
    }

    public void setCatalogSearchByNameType(SearchBy value) {
        cash.setProperty("catalogSearchByNameType", value);
        save();
    }

    public Long getLastCRPTExported(Long defaultValue) {
        // The caller supplies the fallback instead of a fixed one here.
        return cash.getLong("lastCRPTExported", defaultValue);
    }

    public void setLastCRPTExported(Long value) {
        // Null is passed through as null instead of becoming the text "null".
        cash.setString("lastCRPTExported", value != null ? String.valueOf(value) : null);
        save();
    }

    public TaxModeSelectType getTaxModeSelectType() {
        // Unset means BEFORE_SUBTOTAL, but a stored name that is not a constant makes valueOf
        // throw IllegalArgumentException; there is no fallback.
        return TaxModeSelectType.valueOf(cash.getString("taxModeSelectType", TaxModeSelectType.BEFORE_SUBTOTAL.name()));
    }

    public void setTaxModeSelectType(TaxModeSelectType taxModeSelectType) {
        cash.setString("taxModeSelectType", taxModeSelectType.name());
        save();
    }

    public boolean isExportCRPTAutomatic() {
        return cash.getBooleanSafe("exportCRPTAutomatic", false);
    }

    public void setExportCRPTAutomatic(boolean value) {
        cash.setBoolean("exportCRPTAutomatic", value);
        save();
    }

    public long getMaxCheckAmount() {
        // The default is 10_000_000_000 - 1 = 9_999_999_999, the largest ten-digit number.
        return cash.getLongSafe("maxCheckAmount", 10_000_000_000L - 1);
    }

    public void setMaxCheckAmount(long value) {
        cash.setString("maxCheckAmount", String.valueOf(value));
        save();
    }

    public boolean isUsePaymentHotKeys() {
        return cash.getBooleanSafe("usePaymentHotKeys", false);
    }

    public void setUsePaymentHotKeys(boolean value) {
        cash.setString("usePaymentHotKeys", String.valueOf(value));
        save();
    }

    public Map<HotKey, PaymentTypeHotKey> getPaymentHotKeys() {
        // Each PaymentTypeHotKey is looked up by its constant name, and a value such as
        // "KEY_RAW;112" becomes HotKey(KEY_RAW, 112) mapped to that payment type. Values with
        // fewer than two parts are skipped, but an unknown event type or a non-numeric code throws
        // out of the method.
        Map<HotKey, PaymentTypeHotKey> result = new HashMap<>();
        Arrays.stream(PaymentTypeHotKey.values()).forEach(p -> {
            if (cash.containsKey(p.name())) {
                String value = StringUtils.trimToNull(cash.getString(p.name()));
                if (StringUtils.isNotBlank(value)) {
                    // Stored as "<KeyEventType>;<keyCode>"
                    String[] strings = value.split(";");
                    if (strings.length > 1) {
                        // strings[0] must be a KeyEventType name and strings[1] an integer; any
                        // parts after the second are ignored.
                        HotKey hotKey = new HotKey(KeyEventType.valueOf(strings[0]), Integer.parseInt(strings[1]));
                        result.put(hotKey, p);
                    }
                }
            }
        });
        // Cash payment always has a key: when no stored entry maps to CASH_PAYMENT, KEY_RAW code
        // 13 is added for it.
        if (!result.containsValue(PaymentTypeHotKey.CASH_PAYMENT)) {
            result.put(new HotKey(KeyEventType.KEY_RAW, 13), PaymentTypeHotKey.CASH_PAYMENT);
        }
        return result;
    }

    public void setPaymentHotKey(@NotNull HotKey hotKey, @NotNull PaymentTypeHotKey paymentType) {
        // Writes the same two-part form that getPaymentHotKeys splits on ";", keyed by the payment
        // type's constant name.
        cash.setString(paymentType.name(), hotKey.getKeyEventType() + ";" + hotKey.getKeyCode());
        save();
    }

    public void deletePaymentHotKey(@NotNull PaymentTypeHotKey paymentType) {
        // Once the stored text is null or lacks a ";" part, getPaymentHotKeys skips this type; for
        // CASH_PAYMENT, the default key then comes back.
        cash.setString(paymentType.name(), null);
        save();
    }

    public GoodsAttribute getDefaultGoodsAttribute() {
        // The attribute is stored as its tag number; an unset key, or a tag that
        // GoodsAttribute.ofTag maps to null, yields PIECE_PRODUCT.
        return ObjectUtils.defaultIfNull(GoodsAttribute.ofTag(cash.getInt("defaultGoodsAttribute",
                GoodsAttribute.PIECE_PRODUCT.getTagValue())), GoodsAttribute.PIECE_PRODUCT);
    }

    public void setDefaultGoodsAttribute(GoodsAttribute value) {
        // Written as the tag number, the form getDefaultGoodsAttribute reads.
        cash.setString("defaultGoodsAttribute", String.valueOf(value.getTagValue()));
        save();
    }

    public boolean isPositionsNumbering() {
        // Numbering of check positions is on unless it is switched off.
        return cash.getBoolean("positionsNumbering", true);
    }

    public void setPositionsNumbering(boolean positionsNumbering) {
        cash.setString("positionsNumbering", String.valueOf(positionsNumbering));
        save();
    }

    public LocalDate getEnvdExpiredDate() {
        return ENVD_EXPIRED_DATE;
    }

    public void setSkipENVDCheck(boolean skip) {
        cash.setBoolean("skipENVDCheck", skip);
        save();
    }

    public boolean isSkipENVDCheck() {
        return cash.getBooleanSafe("skipENVDCheck", false);
    }

    public LocalDate getSummarizeExpiredDate() {
        return SUMMARIZE_EXPIRED_DATE;
    }

    public void setSkipSummarizeCheck(boolean skip) {
        cash.setBoolean("skipSummarizeCheck", skip);
        save();
    }

    public boolean isSkipSummarizeCheck() {
        return cash.getBooleanSafe("skipSummarizeCheck", false);
    }
}
