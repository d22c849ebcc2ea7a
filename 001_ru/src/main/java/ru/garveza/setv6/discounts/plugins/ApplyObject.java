/*
 * Serializable bean that holds one item code, how many units may be discounted (maxCount), a
 * threshold count (applyCount), the threshold mode and a new price. It only stores and returns
 * these values; no calculation happens here.
 */
package ru.garveza.setv6.discounts.plugins;

import java.io.Serializable;

/**
 * Карта применения позиционной скидки
 */
public class ApplyObject implements Serializable {
    private static final long serialVersionUID = -5478507581737231567L;
    private String item;
    private Long maxCount;
    private Long applyCount;

    public enum ApplyType {
        MIN_CONDITION,
        OVERFLOW,
        ALL
    }

    /**
     * Defaults to ALL, so an instance built with the no-argument constructor applies to every unit
     * unless the mode is set.
     */
    private ApplyType applyType = ApplyType.ALL;
    /**
     * A primitive long, so it is 0 rather than null when never set.
     */
    private long newPrice;

    public ApplyObject() {
    }

    public ApplyObject(String item, Long maxCount, long newPrice, Long applyCount, ApplyType applyType) {
        this.item = item;
        this.maxCount = maxCount;
        this.newPrice = newPrice;
        this.applyCount = applyCount;
        this.applyType = applyType;
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public Long getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(Long maxCount) {
        this.maxCount = maxCount;
    }

    public long getNewPrice() {
        return newPrice;
    }

    public void setNewPrice(long newPrice) {
        this.newPrice = newPrice;
    }

    public Long getApplyCount() {
        return applyCount;
    }

    public void setApplyCount(Long applyCount) {
        this.applyCount = applyCount;
    }

    public ApplyType getApplyType() {
        return applyType;
    }

    public void setApplyType(ApplyType applyType) {
        this.applyType = applyType;
    }
}
