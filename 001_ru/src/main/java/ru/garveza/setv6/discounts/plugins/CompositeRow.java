/*
 * One match rule for goods, a type plus a list of codes, together with a mutable quantity pool
 * that the apply-object code fills and draws down during a calculation. Equality and hash use only
 * the type and the set of values. The pool and the description are left out of both, so rows
 * compare by rule alone.
 */
package ru.garveza.setv6.discounts.plugins;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import ru.vallera.loyal.model.GoodsIDType;

public class CompositeRow {
    /**
     * Single-value form kept for compatibility; getValues moves it into values.
     */
    @Deprecated
    private String value;
    private List<String> values;

    /**
     * Per-row counters: availableCount is the matching units in the purchase, and
     * discountableCount is what is still left to discount. The accessors are package-private, so
     * only code in this package changes them.
     */
    public static class DiscountQuantity {
        private long availableCount;
        private long discountableCount;

        long getAvailableCount() {
            return availableCount;
        }

        void setAvailableCount(long availableCount) {
            this.availableCount = availableCount;
        }

        long getDiscountableCount() {
            return discountableCount;
        }

        void setDiscountableCount(long discountableCount) {
            this.discountableCount = discountableCount;
        }

        /**
         * Never goes below zero: 3 minus 5 leaves 0.
         */
        void subtractDiscountableCount(long discountableCount) {
            this.discountableCount -= discountableCount;
            if (this.discountableCount < 0L) this.discountableCount = 0L;
        }

        public void clean() {
            this.availableCount = 0L;
            this.discountableCount = 0L;
        }
    }

    private GoodsIDType type = GoodsIDType.ITEM;
    private DiscountQuantity discountQuantity;
    private String description = "";

    public CompositeRow() {
    }

    public CompositeRow(List<String> values, GoodsIDType type) {
        this.values = values;
        this.type = type;
    }

    @Override
    public boolean equals(Object another) {
        boolean result = false;
        CompositeRow alien;
        // Values are compared as sets, so ["A","B"] equals ["B","A","A"] when the types match.
        if (another instanceof CompositeRow && (alien = (CompositeRow) another).getType() != null
                && alien.getType().equals(this.getType())
                && new HashSet<>(alien.getValues()).equals(new HashSet<>(this.getValues()))
        ) {
            result = true;
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Values are combined with XOR, so their order does not matter. A null value adds nothing.
        int result = this.getType().code << 16;
        for (String s : this.getValues()) {
            result ^= s == null ? 0 : s.hashCode();
        }
        return result;
    }

    public String getId() {
        return String.format("%s(%s)", this.getType(), this.hashCode());
    }

    public GoodsIDType getType() {
        return type;
    }

    public void setType(GoodsIDType type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Has a side effect: a legacy value, if present, is appended and then cleared. equals,
     * hashCode and toString all go through this method, so they all see it.
     */
    public List<String> getValues() {
        if (values == null) {
            values = new ArrayList<>();
        }
        if (value != null) {
            values.add(value);
            value = null;
        }
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    /**
     * Created on first use, so calcDiscountableQuantities can clean it without a null check.
     */
    DiscountQuantity getDiscountQuantity() {
        if (discountQuantity == null) {
            discountQuantity = new DiscountQuantity();
        }
        return discountQuantity;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Type: ").append(this.getType()).append("; Values: ");
        for (String value : this.getValues()) {
            sb.append(value).append(' ');
        }
        return sb.toString();
    }
}
