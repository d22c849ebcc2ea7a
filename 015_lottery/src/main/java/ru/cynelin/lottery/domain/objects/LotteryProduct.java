/*
 * Describes one lottery product as read from a JSON response, and adds derived values used when
 * selling it. Jackson fills the fields and maps the JSON keys drawNumber and drawDate to the
 * nearest-draw fields. The barcode is supplied separately through setBarcode. The product type
 * decides the validation and registration paths, the description text and whether signing applies;
 * for BINGO_LOTTERY only, a sub-type read from the barcode also takes part. Money getters round to
 * two decimals on each read and leave the stored value as received. isNeedSign also consults the
 * lottery settings, which are loaded once for the class.
 */
package ru.cynelin.lottery.domain.objects;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;

import ru.vallera.pos.settings.SettingsManager;
import ru.cynelin.lottery.LotterySettings;
import ru.cynelin.lottery.domain.BaseResponse;
import ru.cynelin.start.server.EpochMillisLocalDateTimeDeserializer;
import ru.cynelin.utils.formatters.Pattern;

/**
 * Структура "Данные по продукту"
 */
public class LotteryProduct extends BaseResponse {

    /**
     * Loaded once when the class is initialised and shared by every instance. Only isNeedSign
     * reads it, through isPrintTicket. As a static field it is not part of the JSON data.
     */
    @JsonIgnore
    private static final LotterySettings settings = SettingsManager.getSettings(LotterySettings.class);

    /**
     * Код продукта
     */
    private String productCode;
    /**
     * Наименование продукта
     */
    private String productName;
    /**
     * Тип продукта
     */
    private LotteryProductType productType;
    /**
     * Статус продукта
     */
    private LotteryProductStatus productStatus;
    /**
     * EAN13
     */
    private String ean13;
    /**
     *  Механика игры
     */
    private String mechanic;
    /**
     * Розыгрыш, ближайший к дате потребления
     */
    @JsonProperty("drawNumber")
    private String nearestDrawNumber;
    /**
     * Дата тиража, ближайшего к дате потребления
     */
    @JsonDeserialize(using = EpochMillisLocalDateTimeDeserializer.class)
    @JsonProperty("drawDate")
    private LocalDateTime nearestDrawDate;
    /**
     * Дата, до которой возможна продажа лотереи (последний день для ближайшего тиража)
     */
    @JsonDeserialize(using = EpochMillisLocalDateTimeDeserializer.class)
    private LocalDateTime sellUntilDate;
    /**
     * Примерная сумма выигрыша
     */
    private BigDecimal productPrize;
    /**
     *  Минимальная стоимость лотереи при переключении тиражей
     */
    private BigDecimal minPrice;
    /**
     *  Цена лотереи при переключении тиражей
     */
    private BigDecimal addPrice;
    /**
     * Минимальное количество тиражей, на которые возможно продать билет
     */
    private Integer allowDrawCount;
    /**
     *  Количество копий билета
     */
    private Integer allowMultiplier;
    /**
     * Список сведений о тиражах товара
     */
    private List<LotteryDraw> draws = new ArrayList<>();
    /**
     * Юридическая информация
     */
    private String jurInfo;
    /**
     *  Доступна ли продажа мультибилета
     */
    private Boolean multibet;
    /**
     * Максимальная стоимость лотереи при переключении тиражей
     */
    private BigDecimal maxPrice;
    /**
     * Минимально необходимое количество основных номеров для участия в игре
     */
    private Integer mainNumbersMin;
    /**
     * Максимально допустимое количество основных номеров для участия в игре
     */
    private Integer mainNumbersMax;
    /**
     * Минимально необходимое количество дополнительных номеров для участия в игре
     */
    private Integer addNumbersMin;
    /**
     * Максимально допустимое количество дополнительных номеров для участия в игре
     */
    private Integer addNumbersMax;
    /**
     * Серийный номер/ШК
     */
    @JsonIgnore
    private String barcode;


    public String getProductCode() {
        return productCode;
    }

    /**
     * Setters return this so a product can be built by chaining. This holds for every setter in
     * the class.
     */
    public LotteryProduct setProductCode(String productCode) {
        this.productCode = productCode;
        return this;
    }

    public String getProductName() {
        return productName;
    }

    public LotteryProduct setProductName(String productName) {
        this.productName = productName;
        return this;
    }

    public LotteryProductType getProductType() {
        return productType;
    }

    public LotteryProduct setProductType(LotteryProductType productType) {
        this.productType = productType;
        return this;
    }

    /**
     * Derives a sub-type only for BINGO_LOTTERY; every other type gets null and the barcode is
     * never read. For bingo, the seventh character (index 6) is matched against the sub-type
     * codes: a barcode whose seventh character is '2' yields COUPON, and an unmatched character
     * yields null. For bingo the barcode must already be set and be at least seven characters
     * long, otherwise charAt throws.
     */
    @JsonIgnore
    public LotteryProductSubType getProductSubType() {
        return  productType == LotteryProductType.BINGO_LOTTERY ? LotteryProductSubType.detect(barcode.charAt(6)) : null;
    }

    public LotteryProductStatus getProductStatus() {
        return productStatus;
    }

    public LotteryProduct setProductStatus(LotteryProductStatus productStatus) {
        this.productStatus = productStatus;
        return this;
    }

    public String getEan13() {
        return ean13;
    }

    public LotteryProduct setEan13(String ean13) {
        this.ean13 = ean13;
        return this;
    }

    public String getNearestDrawNumber() {
        return nearestDrawNumber;
    }

    public LotteryProduct setNearestDrawNumber(String nearestDrawNumber) {
        this.nearestDrawNumber = nearestDrawNumber;
        return this;
    }

    public LocalDateTime getNearestDrawDate() {
        return nearestDrawDate;
    }

    public LotteryProduct setNearestDrawDate(LocalDateTime nearestDrawDate) {
        this.nearestDrawDate = nearestDrawDate;
        return this;
    }

    public LocalDateTime getSellUntilDate() {
        return sellUntilDate;
    }

    public LotteryProduct setSellUntilDate(LocalDateTime sellUntilDate) {
        this.sellUntilDate = sellUntilDate;
        return this;
    }

    /**
     * Returns the prize rounded to two decimals with HALF_UP, e.g. 1234.565 becomes 1234.57 and
     * 500 becomes 500.00. A null prize stays null. Rounding happens on each read, so the field
     * keeps its original scale. getMinPrice, getMaxPrice and getAddPrice work the same way.
     */
    public BigDecimal getProductPrize() {
        return Optional.ofNullable(productPrize).map(v -> v.setScale(2, RoundingMode.HALF_UP)).orElse(null);
    }

    public LotteryProduct setProductPrize(BigDecimal productPrize) {
        this.productPrize = productPrize;
        return this;
    }

    public BigDecimal getMinPrice() {
        return Optional.ofNullable(minPrice).map(v -> v.setScale(2, RoundingMode.HALF_UP)).orElse(null);
    }

    public LotteryProduct setMinPrice(BigDecimal minPrice) {
        this.minPrice = minPrice;
        return this;
    }

    public Boolean getMultibet() {
        return multibet;
    }

    public LotteryProduct setMultibet(Boolean multibet) {
        this.multibet = multibet;
        return this;
    }

    public BigDecimal getMaxPrice() {
        return Optional.ofNullable(maxPrice).map(v -> v.setScale(2, RoundingMode.HALF_UP)).orElse(null);
    }

    public LotteryProduct setMaxPrice(BigDecimal maxPrice) {
        this.maxPrice = maxPrice;
        return this;
    }

    public Integer getMainNumbersMin() {
        return mainNumbersMin;
    }

    public LotteryProduct setMainNumbersMin(Integer mainNumbersMin) {
        this.mainNumbersMin = mainNumbersMin;
        return this;
    }

    public Integer getMainNumbersMax() {
        return mainNumbersMax;
    }

    public LotteryProduct setMainNumbersMax(Integer mainNumbersMax) {
        this.mainNumbersMax = mainNumbersMax;
        return this;
    }

    public Integer getAddNumbersMin() {
        return addNumbersMin;
    }

    public LotteryProduct setAddNumbersMin(Integer addNumbersMin) {
        this.addNumbersMin = addNumbersMin;
        return this;
    }

    public Integer getAddNumbersMax() {
        return addNumbersMax;
    }

    public LotteryProduct setAddNumbersMax(Integer addNumbersMax) {
        this.addNumbersMax = addNumbersMax;
        return this;
    }

    /**
     * Builds a multi-line dump. Entries are joined by a comma, a newline and a tab, and the whole
     * is wrapped in the class name with square brackets. Money values come from the rounding
     * getters. The two dates are formatted with the shared date-time pattern, and null is printed
     * when a date is absent.
     */
    @Override
    public String toString() {
        final StringJoiner result = new StringJoiner(",\n\t", LotteryProduct.class.getSimpleName() + "[\n\t", "\n]")
                .add("productCode='" + getProductCode() + "'")
                .add("productName='" + getProductName() + "'")
                .add("productType=" + getProductType())
                .add("productStatus=" + getProductStatus())
                .add("ean13='" + getEan13() + "'")
                .add("nearestDrawNumber='" + getNearestDrawNumber() + "'")
                .add("nearestDrawDate=" + Optional.ofNullable(nearestDrawDate).map(d -> d.format(Pattern.DDMMYYYY_HHmmss_dots_colon.formatter())).orElse("null"))
                .add("sellUntilDate=" + Optional.ofNullable(sellUntilDate).map(d -> d.format(Pattern.DDMMYYYY_HHmmss_dots_colon.formatter())).orElse("null"))
                .add("productPrize=" + getProductPrize())
                .add("minPrice=" +  getMinPrice())
                .add("multibet=" +  getMultibet())
                .add("maxPrice=" + getMaxPrice())
                .add("mainNumbersMin=" + getMainNumbersMin())
                .add("mainNumbersMax=" + getMainNumbersMax())
                .add("addNumbersMin=" + getAddNumbersMin())
                .add("addNumbersMax=" + getAddNumbersMax());

        // These remaining fields are added only when non-null, so an absent value is left out of
        // the output rather than printed as null.
        if (getMechanic() != null) { result.add("mechanic='" + getMechanic() + "'"); }
        if (getAddPrice() != null) { result.add("addPrice=" + getAddPrice()); }
        if (getAllowDrawCount() != null) { result.add("allowDrawCount=" + getAllowDrawCount()); }
        if (getAllowMultiplier() != null) { result.add("allowMultiplier=" + getAllowMultiplier()); }
        if (getDraws() != null) { result.add("draws=" + getDraws()); }
        if (getJurInfo() != null) { result.add("jurInfo='" + getJurInfo() + "'"); }
        return result.toString();
    }

    public String getMechanic() {
        return mechanic;
    }

    public LotteryProduct setMechanic(String mechanic) {
        this.mechanic = mechanic;
        return this;
    }

    public BigDecimal getAddPrice() {
        return Optional.ofNullable(addPrice).map(v -> v.setScale(2, RoundingMode.HALF_UP)).orElse(null);
    }

    public LotteryProduct setAddPrice(BigDecimal addPrice) {
        this.addPrice = addPrice;
        return this;
    }

    public Integer getAllowDrawCount() {
        return allowDrawCount;
    }

    public LotteryProduct setAllowDrawCount(Integer allowDrawCount) {
        this.allowDrawCount = allowDrawCount;
        return this;
    }

    public Integer getAllowMultiplier() {
        return allowMultiplier;
    }

    public LotteryProduct setAllowMultiplier(Integer allowMultiplier) {
        this.allowMultiplier = allowMultiplier;
        return this;
    }

    /**
     * Returns the live list, not a copy. It starts as an empty list, so it is null only if null is
     * set explicitly.
     */
    public List<LotteryDraw> getDraws() {
        return draws;
    }

    public LotteryProduct setDraws(List<LotteryDraw> draws) {
        this.draws = draws;
        return this;
    }

    public String getJurInfo() {
        return jurInfo;
    }

    public LotteryProduct setJurInfo(String jurInfo) {
        this.jurInfo = jurInfo;
        return this;
    }

    public String getBarcode() {
        return barcode;
    }

    /**
     * The field annotation excludes the barcode from JSON mapping, so it must be set here before
     * getProductSubType, or anything built on it, is called for a bingo product.
     */
    public LotteryProduct setBarcode(String barcode) {
        this.barcode = barcode;
        return this;
    }

    /**
     * Formats the type's description pattern with the product name as its argument. productType
     * must be set, since it is dereferenced directly. Like the other derived getters here, it is
     * hidden from JSON.
     */
    @JsonIgnore
    public String getProductDescription() {
        return productType.getDescription(productName);
    }

    /**
     * Prefers the URL defined on the product type. Only KENO_LOTTERY and BINGO_LOTTERY leave that
     * null; then the sub-type's URL is used, falling back to an empty string. For example,
     * NUMBER_LOTTERY gives "lottery/numericValidateCoupon" and a bingo barcode with '2' at index 6
     * gives "lottery/bingoValidateCoupon". orElse evaluates its argument eagerly, so
     * getProductSubType runs even when the type URL exists; it reads the barcode only for bingo.
     */
    @JsonIgnore
    public String getValidateURL() {
        return Optional.
                ofNullable(productType.getValidateURL())
                .orElse(Optional
                        .ofNullable(getProductSubType())
                        .map(LotteryProductSubType::getValidateURL)
                        .orElse(""));
    }

    /**
     * Resolves the same way as getValidateURL. INSTANTLY_LOTTERY gives
     * "user/registerInstantTicket", a bingo barcode with '3' at index 6 gives
     * "user/registerPaperTicket", and a keno product gives an empty string.
     */
    @JsonIgnore
    public String getRegistrationURL() {
        return Optional.ofNullable(productType.getRegistrationURL())
                         .orElse(Optional
                         .ofNullable(getProductSubType())
                         .map(LotteryProductSubType::getRegistrationURL)
                         .orElse(""));
    }

    /**
     * Необходимо ли подписывать билет
     */
    @JsonIgnore
    public boolean isNeedSign() {
        // When printing is turned off in the settings, no product needs signing, and the type is
        // not even checked.
        if (!settings.isPrintTicket()) {
            return false;
        }
        // Signing applies to NUMBER_LOTTERY and to bingo tickets whose barcode marks them as
        // COUPON. A bingo barcode with an unrecognised code gives a null sub-type, so that ticket
        // is not signed.
        return productType == LotteryProductType.NUMBER_LOTTERY || getProductSubType() == LotteryProductSubType.COUPON;
    }

    /**
     * Picks the wording for the signing prompt with the same type test as isNeedSign, but without
     * the settings check. It therefore returns the coupon wording for a numeric or bingo-coupon
     * product even when signing is turned off.
     */
    @JsonIgnore
    public String getSignHint() {
        return productType == LotteryProductType.NUMBER_LOTTERY || getProductSubType() == LotteryProductSubType.COUPON ? "лотерейного купона" : "лотерейного билета";
    }
}
