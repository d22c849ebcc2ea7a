/*
 * Describes one line item with its number, count, price, id, name, parent id and discounts. The
 * count is kept as text and the price and discount sum as long values. Discount names build up
 * through addDiscountName, and getDiscountName formats them into a single label for display. The
 * object is otherwise a plain bean whose setters store values unchecked.
 */
package ru.vallera.viki.gwt.core.client.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class Position implements Serializable {
    /**
     * The number is a boxed Long, so it can be null, and toString then prints "null".
     */
    private Long number;
    private String count;
    private long price;
    private long id;
    /**
     * A new position is treated as having a price until setHasPrice(false) is called.
     */
    private boolean hasPrice = true;
    private boolean hasDiscount;
    private String advertise;
    private String name;
    private long parentId;
    /**
     * Starts as an empty list and has no setter, so names come only from addDiscountName.
     */
    private List<String> discountNames = new ArrayList<String>();
    private long discountSum;

    public Position() {
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public long getPrice() {
        return price;
    }

    public void setPrice(long price) {
        this.price = price;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

     public void setHasPrice(boolean hasPrice) {
        this.hasPrice = hasPrice;
    }

    public boolean hasPrice() {
        return hasPrice;
    }


    public String getAdvertise() {
        return advertise;
    }

    public void setAdvertise(String advertise) {
        this.advertise = advertise;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public long getParentId() {
        return parentId;
    }

    public Position setParentId(long parentId) {
        this.parentId = parentId;
        return this;
    }

    public String getDiscountName() {
        // With no names the result is null. One name gives the fixed label, a space and the name.
        if (discountNames.size()==0)
            return null;
        else if (discountNames.size()==1)
            return "Сумма со скидкой "+discountNames.get(0);
        else
            return "Сумма со скидкой\n"+discountNames.stream().map(s -> "    \u2022"+ "\u00a0" + s).collect(Collectors.joining("\n"));
    }

    public void addDiscountName(String discountName) {
        // Names are appended in call order with no check, so duplicates and nulls are kept and
        // each appears as its own line in getDiscountName.
        discountNames.add(discountName);
    }

    public long getDiscountSum() {
        return discountSum;
    }

    public Position setDiscountSum(long discountSum) {
        this.discountSum = discountSum;
        return this;
    }

    public void setNumber(Long number) {
        this.number = number;
    }

    public Long getNumber() {
        return number;
    }

    public void setHasDiscount(boolean hasDiscount) {
        this.hasDiscount = hasDiscount;
    }

    public boolean hasDiscount() {
        return hasDiscount;
    }

    @Override
    public String toString() {
        return "Position{" +
                "number=" + number +
                (count != null ? ", count='" + count + '\'' : "") +
                ", price=" + price +
                ", id=" + id +
                ", hasPrice=" + hasPrice +
                ", hasDiscount=" + hasDiscount +
                (advertise != null ? ", advertise='" + advertise + '\'' : "") +
                ", name='" + name + '\'' +
                ", parentId=" + parentId +
                (discountNames!= null ? ", discountNames='" + Arrays.toString(discountNames.toArray()) + '\'': "")+
                ", discountSum=" + discountSum +
                '}';
    }
}
