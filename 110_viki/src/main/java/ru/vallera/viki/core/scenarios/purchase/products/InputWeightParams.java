/*
 * Carries a product name, price, precision and measure name that are fixed at construction, plus a
 * WeightInfo and a button caption that setters can change later.
 */
package ru.vallera.viki.core.scenarios.purchase.products;

import ru.vallera.pos.scales.WeightInfo;
import ru.vallera.viki.lang.V;

public class InputWeightParams {

    private final String productName;
    /**
     * Boxed, so the constructor accepts null here, unlike the primitive precision.
     */
    private final Long price;
    private final double precision;
    private final String measureName;
    /**
     * Null until setWeightInfo is called, because the constructor never sets it.
     */
    private WeightInfo weightInfo;
    /**
     * Evaluated once per instance at construction; setExecButtonCaption replaces it and does not
     * reject null.
     */
    private String execButtonCaption = V.L("Purchase.AddToPurchaseButton");

    public InputWeightParams(String productName, Long price, double precision, String measureName) {
        this.productName = productName;
        this.price = price;
        this.measureName = measureName;
        this.precision = precision;
    }

    public String getProductName() {
        return productName;
    }

    public Long getPrice() {
        return price;
    }

    public double getPrecision() {
        return precision;
    }

    public String getMeasureName() {
        return measureName;
    }

    public WeightInfo getWeightInfo() {
        return weightInfo;
    }

    public void setWeightInfo(WeightInfo weightInfo) {
        this.weightInfo = weightInfo;
    }

    public String getExecButtonCaption() {
        return execButtonCaption;
    }

    public void setExecButtonCaption(String execButtonCaption) {
        this.execButtonCaption = execButtonCaption;
    }
}
