/*
 * Collects the fields of one automatic discount condition record and, in validate, checks them and
 * turns them into a StartDiscountActionVO that getDiscountActionVO then returns. Setters are
 * called first while the record is read, and validate must run afterwards. The value object, the
 * percent or sum split, the zeroed begin sum and the default card prefix length are produced only
 * there. Until then getDiscountActionVO, getDiscountPercent and getDiscountSum return null.
 */
package ru.vallera.pos.catalog.service.start.atolparser.types;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Collections;
import java.util.EnumSet;

import ru.vallera.cards.common.CardRange;
import ru.vallera.pos.catalog.service.start.CatalogParserException;
import ru.vallera.pos.catalog.service.start.atolparser.AtolParserUtils;
import ru.vallera.pos.start.loyal.StartDiscountActionVO;
import ru.cynelin.start.catalog.DataSource;

public class AutoDiscCondsParsed implements ParsedDataType {

    private Long code;
    private String name;
    private LocalDate dateBegin;
    private LocalDate dateEnd;
    private LocalTime timeBegin;
    private LocalTime timeEnd;
    private EnumSet<DayOfWeek> weekDays;
    /**
     * Chooses whether discountValue becomes a percent or a sum in validate.
     */
    private DiscountType autoDiscType;
    /**
     * Raw amount read from the record, whose meaning follows autoDiscType; as a percent, the check
     * in validate treats 10000 as 100, so 1550 stands for 15.50.
     */
    private Long discountValue;
    private Long checkSumEnd;
    private Long checkSumBegin;
    /**
     * Built anew on each validate call; a throw after it is created leaves the partly filled
     * object here.
     */
    private StartDiscountActionVO discountActionVO;
    private Long schemeCode;
    private Long discountPercent;
    private Long discountSum;
    private String cardNumberPrefixBegin;
    private String cardNumberPrefixEnd;
    private Integer cardNumberPrefixLengthBegin;
    private Long quantityEnd;
    private Long quantityBegin;
    private Long rateCode;
    private String goodsOrGroupCode;

    /**
     * Required fields are checked before any object is built, then the discount kind, then the sum
     * and date ranges, so the first rule that fails names the error. Begin and end values that are
     * equal pass every range check.
     */
    @Override public void validate() throws CatalogParserException {
        if (code == null || schemeCode == null) {
            throw new CatalogParserException("Empty discount code");
        }
        if (autoDiscType == null) {
            throw new CatalogParserException("Discount type (percent or sum) is not set");
        }
        if ((discountValue == null)) {
            throw new CatalogParserException("Discount percent or sum value is not set");
        }

        discountActionVO = new StartDiscountActionVO();
        discountActionVO.setName(name);
        // The guid is derived from the scheme code and the discount code, both of which the first
        // check required to be present.
        discountActionVO.setGuid(AtolParserUtils.calculateGuid(schemeCode, code));
        discountActionVO.setSource(DataSource.TXT);

        switch (autoDiscType) {
            case DISCOUNT_PERCENT:
                // Upper bound only, and inclusive: 10000 passes, 10001 throws.
                if (discountValue.compareTo(10000L) > 0) {
                    throw new CatalogParserException("Discount percent value is greater than 100");
                }
                discountPercent = discountValue;
                discountActionVO.setDiscountPercent(discountValue);
                break;
            case DISCOUNT_SUM:
                // A sum has no upper limit here and is copied as given.
                discountSum = discountValue;
                discountActionVO.setDiscountSum(discountValue);
                break;
            case NOT_DEFINED:
                throw new CatalogParserException("Empty discount type");
            // Reached by any other DiscountType constant.
            default:
                throw new CatalogParserException("Unsupported discount type");
        }

        // A begin sum of zero is treated as no lower bound: for begin 0 and end 500 the field
        // becomes null, the order check is skipped, and getCheckSumBegin returns null afterwards.
        if (checkSumBegin != null && checkSumBegin == 0) {
            checkSumBegin = null;
        }
        // Runs only when both bounds remain, so an open bound on either side is accepted.
        if (checkSumBegin != null && checkSumEnd != null && checkSumBegin.compareTo(checkSumEnd) > 0) {
            throw new CatalogParserException("Check begin sum is greater than end sum");
        }
        if (dateBegin != null && dateEnd != null && dateBegin.isAfter(dateEnd)) {
            throw new CatalogParserException("Start date of discount is later then ens date");
        }

        discountActionVO.setCheckSumBegin(checkSumBegin);
        discountActionVO.setCheckSumEnd(checkSumEnd);
        // Weekdays, and the quantities below, go to the value object unchecked; a null weekday set
        // is passed on as null.
        discountActionVO.setWeekDays(weekDays);

        // The time window is copied only as a pair; a lone begin or end time is dropped from the
        // value object.
        if (timeBegin != null && timeEnd != null) {
            discountActionVO.setTimeBegin(timeBegin);
            discountActionVO.setTimeEnd(timeEnd);
        }

        discountActionVO.setDateBegin(dateBegin);
        discountActionVO.setDateEnd(dateEnd);

        discountActionVO.setQuantityBegin(quantityBegin);
        discountActionVO.setQuantityEnd(quantityEnd);

        // A card range is made only when both prefixes are given; with only one, no range is set.
        if (cardNumberPrefixBegin != null && cardNumberPrefixEnd != null) {
            // Without an explicit length, the begin prefix's own length is used and kept in the
            // field, e.g. prefix 2770 gives 4.
            if (cardNumberPrefixLengthBegin == null) {
                cardNumberPrefixLengthBegin = cardNumberPrefixBegin.length();
            }

            discountActionVO.setCardRanges(Collections.singleton(CardRange.from(cardNumberPrefixBegin, cardNumberPrefixEnd, cardNumberPrefixLengthBegin)));
        }
    }


    public Long getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public void setCode(Long code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LocalDate getDateBegin() {
        return dateBegin;
    }

    public LocalDate getDateEnd() {
        return dateEnd;
    }

    public LocalTime getTimeBegin() {
        return timeBegin;
    }

    public LocalTime getTimeEnd() {
        return timeEnd;
    }

    public void setDateBegin(LocalDate dateBegin) {
        this.dateBegin = dateBegin;
    }

    public void setDateEnd(LocalDate dateEnd) {
        this.dateEnd = dateEnd;
    }

    public void setTimeBegin(LocalTime timeBegin) {
        this.timeBegin = timeBegin;
    }

    public void setTimeEnd(LocalTime timeEnd) {
        this.timeEnd = timeEnd;
    }

    public EnumSet<DayOfWeek> getWeekdays() {
        return weekDays;
    }

    public void setWeekDays(EnumSet<DayOfWeek> weekDays) {
        this.weekDays = weekDays;
    }

    public DiscountType getAutoDiscType() {
        return autoDiscType;
    }

    public void setAutoDiscType(DiscountType autoDiscType) {
        this.autoDiscType = autoDiscType;
    }

    public Long getDiscountValue() {
        return discountValue;
    }

    public void setDiscountValue(Long discountValue) {
        this.discountValue = discountValue;
    }

    public Long getCheckSumBegin() {
        return checkSumBegin;
    }

    public Long getCheckSumEnd() {
        return checkSumEnd;
    }

    public void setCheckSumEnd(Long checkSumEnd) {
        this.checkSumEnd = checkSumEnd;
    }

    public void setCheckSumBegin(Long checkSumBegin) {
        this.checkSumBegin = checkSumBegin;
    }

    public StartDiscountActionVO getDiscountActionVO() {
        return discountActionVO;
    }

    public void setSchemeCode(Long schemeCode) {
        this.schemeCode = schemeCode;
    }

    public Long getSchemeCode() {
        return schemeCode;
    }

    public Long getDiscountPercent() {
        return discountPercent;
    }

    public Long getDiscountSum() {
        return discountSum;
    }

    public void setCardNumberPrefixBegin(String cardNumberPrefixBegin) {
        this.cardNumberPrefixBegin = cardNumberPrefixBegin;
    }

    public void setCardNumberPrefixEnd(String cardNumberPrefixEnd) {
        this.cardNumberPrefixEnd = cardNumberPrefixEnd;
    }

    public void setCardNumberPrefixLengthBegin(Integer cardNumberPrefixLengthBegin) {
        this.cardNumberPrefixLengthBegin = cardNumberPrefixLengthBegin;
    }

    public void setQuantityEnd(Long quantityEnd) {
        this.quantityEnd = quantityEnd;
    }

    public void setQuantityBegin(Long quantityBegin) {
        this.quantityBegin = quantityBegin;
    }

    public void setRateCode(Long rateCode) {
        this.rateCode = rateCode;
    }

    public Long getRateCode() {
        return rateCode;
    }

    public void setGoodsOrGroupCode(String goodsOrGroupCode) {
        this.goodsOrGroupCode = goodsOrGroupCode;
    }

    public String getGoodsOrGroupCode() {
        return goodsOrGroupCode;
    }
}
