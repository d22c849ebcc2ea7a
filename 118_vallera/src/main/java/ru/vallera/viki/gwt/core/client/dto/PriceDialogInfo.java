/*
 * Carries the data for a price entry dialog on top of the fields in BaseNumericInfo: a price as a
 * long, a unit label and an optional extra style. Its setters return this so calls can be chained.
 * Its toString appends its own fields after the parent's output.
 */
package ru.vallera.viki.gwt.core.client.dto;

public class PriceDialogInfo extends BaseNumericInfo {

    private long price;
    private String forUnit;
    private String additionalStyle;


    public String getForUnit() {
        return forUnit;
    }

    public PriceDialogInfo setForUnit(String forUnit) {
        this.forUnit = forUnit;
        return this;
    }

    public long getPrice() {
        return price;
    }

    public PriceDialogInfo setPrice(long price) {
        this.price = price;
        return this;
    }

    @Override
    public String toString() {
        // The output includes price and forUnit but leaves out additionalStyle.
        return super.toString() +
                " [child: " +
                "PriceDialogInfo{" +
                "price=" + price +
                ", forUnit='" + forUnit + '\'' +
                "}]";
    }

    public String getAdditionalStyle() {
        return additionalStyle;
    }

    public PriceDialogInfo setAdditionalStyle(String additionalStyle) {
        this.additionalStyle = additionalStyle;
        return this;
    }
}
