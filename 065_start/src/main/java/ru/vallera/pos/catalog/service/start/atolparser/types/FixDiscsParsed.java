/*
 * Holds one parsed fixed manual discount and, in validate, checks its required fields and turns it
 * into a StartDiscountActionVO. Setters fill the raw fields first. getDiscountActionVO,
 * getDiscountPercent and getDiscountSum return null until validate has run, because only validate
 * assigns them. The single discount value becomes either the percent or the sum, depending on
 * autoDiscType.
 */
package ru.vallera.pos.catalog.service.start.atolparser.types;

import java.time.LocalDate;

import ru.vallera.pos.catalog.service.start.CatalogParserException;
import ru.vallera.pos.catalog.service.start.atolparser.AtolParserUtils;
import ru.vallera.pos.start.loyal.ManualAction;
import ru.vallera.pos.start.loyal.StartDiscountActionVO;
import ru.cynelin.start.catalog.DataSource;

public class FixDiscsParsed implements ParsedDataType {

    private Long code;
    private String name;
    private LocalDate dateBegin;
    private LocalDate dateEnd;
    /**
     * Decides in both validate and makeName whether discountValue is read as a percent or as a
     * sum.
     */
    private DiscountType autoDiscType;
    private Long discountValue;

    /**
     * Derived fields written only by validate; each successful call sets one of discountPercent or
     * discountSum.
     */
    private StartDiscountActionVO discountActionVO;
    private Long discountPercent;
    private Long discountSum;
    private boolean positional;

    @Override
    public void validate() {

        if(code == null){
            throw new CatalogParserException("Empty discount code");
        }

        if(autoDiscType == null){
            throw new CatalogParserException("Discount type (percent or sum) is not set");
        }

        if(discountValue == null){
            throw new CatalogParserException("Discount percent or sum value is not set");
        }

        // The action object is assigned before the type switch and the date check. If either of
        // those throws, getDiscountActionVO still returns an object that already carries the name,
        // guid, source and positional flag.
        discountActionVO = new StartDiscountActionVO();
        discountActionVO.setManual(true);
        discountActionVO.setName(makeName(name,discountValue,autoDiscType));
        discountActionVO.setGuid(AtolParserUtils.calculateGuid(0L, code));
        discountActionVO.setSource(DataSource.TXT);
        discountActionVO.setPositional(positional);

        // NOT_DEFINED and NOT_SUPPORTED both end in an exception, so a validate that completes has
        // always set a percent or a sum.
        switch (autoDiscType){
            case DISCOUNT_PERCENT:
                // The error text reports the limit 10000 as 100, so the percent is held at a scale
                // of one hundred: 1550 passes as 15.5, while 10001 throws.
                if(discountValue.compareTo(10000L) > 0){
                    throw new CatalogParserException("Discount percent value is greater than 100");
                }
                discountPercent = discountValue;
                discountActionVO.setDiscountPercent(discountValue);
                break;
            case DISCOUNT_SUM:
                discountSum = discountValue;
                discountActionVO.setDiscountSum(discountValue);
                break;
            case NOT_DEFINED:
                throw new CatalogParserException("Empty discount type");
            default:
                throw new CatalogParserException("Unsupported discount type");
        }

        // The order check runs only when both dates are present, and equal dates pass, so a range
        // with one open end is accepted as is.
        if (dateBegin != null && dateEnd != null && dateBegin.isAfter(dateEnd)){
            throw new CatalogParserException("Start date of discount is later then ens date");
        }
        discountActionVO.setDateBegin(dateBegin);
        discountActionVO.setDateEnd(dateEnd);
    }

    /**
     * A percent-type discount passes the value in the percent slot of makeNameForNewAction, and
     * every other type uses the sum slot. validate calls this before it rejects undefined types.
     */
    private static String makeName(String name, Long discountValue, DiscountType autoDiscType) {
        if (autoDiscType == DiscountType.DISCOUNT_PERCENT){
            return ManualAction.makeNameForNewAction(name, discountValue, null);
        } else {
            return ManualAction.makeNameForNewAction(name, null, discountValue);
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

    public void setDateBegin(LocalDate dateBegin) {
        this.dateBegin = dateBegin;
    }

    public void setDateEnd(LocalDate dateEnd) {
        this.dateEnd = dateEnd;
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

    public StartDiscountActionVO getDiscountActionVO() {
        return discountActionVO;
    }

    public Long getDiscountPercent() {
        return discountPercent;
    }

    public Long getDiscountSum() {
        return discountSum;
    }

    public boolean isPositional() {
        return positional;
    }

    public void setPositional(boolean positional) {
        this.positional = positional;
    }
}
