/*
 * Turns a cash-register position into the name, quantity and sum sent to NewPay, converting
 * integer thousandths and kopecks to decimals. Positions are compared by value.
 */
package ru.cynelin.newpay.domain;

import java.math.BigDecimal;
import java.util.Objects;

import ru.vallera.pos.check.PositionEntity;

/**
 * A receipt position sent with a payment: name, quantity and sum.
 */
public class Position {
    private final String name;
    private final BigDecimal quantity;
    private final BigDecimal total;

    public Position(PositionEntity position) {
        name = position.getName();
        // valueOf(n, 3) reads the count as thousandths, so 2500 gives 2.500. A null count stays
        // null.
        quantity = position.getQnty() == null ? null : BigDecimal.valueOf(position.getQnty(), 3);
        // The sum in kopecks keeps two decimal places, so 15990 gives 159.90.
        total = position.getSum() == null ? null : BigDecimal.valueOf(position.getSum(), 2);
    }

    public String getName() {
        return name;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public BigDecimal getTotal() {
        return total;
    }

    @Override
    public boolean equals(Object o) {
        // A null argument fails instanceof and gives false. BigDecimal equals takes scale into
        // account, but both values built here have the same scale.
        if (!(o instanceof Position)) return false;
        Position that = (Position) o;
        return Objects.equals(name, that.name) && Objects.equals(quantity, that.quantity) && Objects.equals(total, that.total);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, quantity, total);
    }
}
