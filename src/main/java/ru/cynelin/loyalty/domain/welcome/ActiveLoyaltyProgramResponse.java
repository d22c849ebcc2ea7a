/*
 * Answer to ActiveLoyaltyProgramRequest, holding total and data, with chainable setters that
 * return this.
 */
package ru.cynelin.loyalty.domain.welcome;

import java.util.ArrayList;
import java.util.List;

import ru.cynelin.loyalty.domain.welcome.classes.LoyaltyProgramData;

/**
 * The loyalty programs active for the shop: their count and the programs.
 */
public class ActiveLoyaltyProgramResponse extends BaseResponse {
    private static final long serialVersionUID = 1L;

    private long total;
    /**
     * Starts empty, so getData is non-null until setData replaces it; setData stores the caller's
     * list as is, without copying.
     */
    private List<LoyaltyProgramData> data = new ArrayList<>();

    public long getTotal() {
        return total;
    }

    public ActiveLoyaltyProgramResponse setTotal(long total) {
        this.total = total;
        return this;
    }

    public List<LoyaltyProgramData> getData() {
        return data;
    }

    public ActiveLoyaltyProgramResponse setData(List<LoyaltyProgramData> data) {
        this.data = data;
        return this;
    }
}
