package ru.cynelin.start.server.hub.domain.documents.purchases;

import java.io.Serializable;

/**
 * A cabinet discount applied to a position: the discount's remote id and its sum in kopecks.
 */
public class PositionDiscountData implements Serializable {
    private String remId;
    private long sum;

    public String getRemId() {
        return remId;
    }

    public PositionDiscountData setRemId(String remId) {
        this.remId = remId;
        return this;
    }

    public long getSum() {
        return sum;
    }

    public PositionDiscountData setSum(long sum) {
        this.sum = sum;
        return this;
    }
}
