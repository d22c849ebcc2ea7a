/*
 * Lists the kinds of sale subject, each with a numeric tag value, a Russian description and a
 * goods name, and turns raw input back into a constant. Lookups go by tag value through a map
 * built once at class load, by declaration position, or by description text. A lookup that finds
 * nothing falls back to PIECE_PRODUCT or to the default the caller passes. getDiapason reports the
 * tag range as text.
 */
package ru.cynelin.start.catalog;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;

import ru.vallera.viki.lang.V;

public enum GoodsAttribute {
    /**
     * Constants given a third argument take their goods name from V.L("Common.Product"), and the
     * rest reuse the description as goods name. Tag values jump from 27 to 30.
     */
    PIECE_PRODUCT(1, "Обычный неакцизный товар", V.L("Common.Product")),
    EXCISE_PRODUCT(2, "Подакцизный товар", V.L("Common.Product")),
    JOB(3, "Работа"),
    SERVICE_PRODUCT(4,"Услуга"),
    GAMBLING_VOTE(5,"Ставка азартной игры"),
    GAMBLING_BONUS(6,"Выигрыш азартной игры"),
    LOTTERY_VOTE(7,"Ставка лотереи"),
    LOTTERY_BONUS(8,"Выигрыш лотереи"),
    RID(9,"Предоставление РИД"),
    PAYOUT(10,"Выплата"),
    AGENT_COMMISSION(11,"Агентское вознаграждение"),
    COMPOSITE_SUBJECT(12,"Составной предмет расчета"),
    OTHER_SUBJECT(13,"Иной предмет расчета"),
    PROPERTY_LAW(14,"Имущественное право"),
    NON_OPERATING_INCOME(15,"Внереализационный доход"),
    INSURANCE_CONTRIBUTIONS(16,"Страховые взносы"),
    TRADE_ASSEMBLY(17,"Торговый сбор"),
    SPA_TAX(18,"Курортный сбор"),
    DEPOSIT(19,"Залог"),
    CONSUMPTION(20,"Расход"),
    PENSION_INSURANCE_IP(21,"Взносы на обязательное пенсионное страхование ип", "Взносы на ОПС ИП"),
    PENSION_INSURANCE(22,"Взносы на обязательное пенсионное страхование", "Взносы на ОПС"),
    MEDICAL_INSURANCE_IP(23,"Взносы на обязательное медицинское страхование ип", "Взносы на ОМС ИП"),
    MEDICAL_INSURANCE(24,"Взносы на обязательное медицинское страхование", "Взносы на ОМС"),
    SOCIAL_INSURANCE(25,"Взносы на обязательное социальное страхование", "Взносы на ОСС"),
    CASINO_PAYMENT(26,"Платеж казино"),
    MONEY_AGENT_OUTFLOW(27,"Выдача денежных средств"),
    EXCISE_NO_MARK(30, "Подакцизный товар, подлежащий маркировке средством идентификации, не имеющим кода маркировки", V.L("Common.Product")),
    EXCISE_WITH_MARK(31, "Подакцизный товар, подлежащий маркировке средством идентификации, имеющим код маркировки", V.L("Common.Product")),
    MARKED_NO_MARK(32, "Товар, подлежащий маркировке средством идентификации, не имеющим кода маркировки", V.L("Common.Product")),
    MARKED_WITH_MARK(33, "Товар, подлежащий маркировке средством идентификации, имеющим код маркировки", V.L("Common.Product"));

    private final int tagValue;
    private final String description;
    private final String goodsName;

    private static final Map<Integer, GoodsAttribute> cachedByTagValue;

    static {
            // Collectors.toMap throws IllegalStateException on a repeated key, so two constants
            // sharing a tag value would make class initialization fail.
            cachedByTagValue = Arrays.stream(values()).collect(Collectors.toMap(GoodsAttribute::getTagValue, Function.identity()));
    }

    private GoodsAttribute(int tagValue, String description, String goodsName) {
        this.tagValue = tagValue;
        this.description = description;
        this.goodsName = goodsName;
    }

    private GoodsAttribute(int tagValue, String description) {
        this(tagValue, description, description);
    }

    /**
     * Matches the declaration position, not the tag value. For example, of(27) gives
     * EXCISE_NO_MARK while ofTag(27) gives MONEY_AGENT_OUTFLOW, because tags run one ahead of
     * ordinals up to 27 and then jump.
     */
    public static GoodsAttribute of(int ordinal) {
        return Stream.of(GoodsAttribute.values()).filter(e -> e.ordinal() == ordinal).findFirst().orElse (PIECE_PRODUCT);
    }
    /**
     * Reads the first and last declared constants, giving "от 1 до 33", so it relies on the
     * highest tag staying last; the unused 28 and 29 inside that range are not shown.
     */
    public static String getDiapason(){
        return "от " + values()[0].getTagValue() + " до " + values()[values().length-1].getTagValue();
    }

    public int getTagValue() {
        return tagValue;
    }

    public static GoodsAttribute ofTag(Integer tagValue, GoodsAttribute defaultValue) {
        return cachedByTagValue.getOrDefault(tagValue, defaultValue);
    }

    public static GoodsAttribute ofTag(Integer tagValue) {
        return cachedByTagValue.getOrDefault(tagValue, PIECE_PRODUCT);
    }

    public String getDescription() {
        return description;
    }

    public String getGoodsName() {
        return goodsName;
    }

    /**
     * Compares against the description only, ignoring case and surrounding spaces. Null or blank
     * input matches nothing and gives PIECE_PRODUCT, and so does a goods name such as "Взносы на
     * ОМС".
     */
    public static GoodsAttribute of(String rawValue) {
        String trimmedRawValue = StringUtils.trimToEmpty(rawValue);
        return Arrays.stream(GoodsAttribute.values())
                .filter(a -> a.getDescription().equalsIgnoreCase(trimmedRawValue))
                .findFirst().orElse(PIECE_PRODUCT);
    }
}
