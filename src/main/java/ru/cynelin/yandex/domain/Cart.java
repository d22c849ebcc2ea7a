/*
 * Builds the goods list sent with a payment from the check's positions, one Item per position in
 * the same order. Items compare by value, so two carts with the same goods in the same order are
 * equal.
 */
package ru.cynelin.yandex.domain;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import ru.vallera.pos.check.PositionEntity;

/**
 * The receipt's goods sent with a payment: name, quantity and sum of each position.
 */
public class Cart {
    private final List<Item> items;

    public Cart(List<PositionEntity> positions) {
        // A null positions list throws NullPointerException here.
        items = positions.stream().map(Item::new).collect(Collectors.toList());
    }

    public List<Item> getItems() {
        return items;
    }

    @Override
    public boolean equals(Object o) {
        // List equality compares items in order through Item.equals.
        return o instanceof Cart && Objects.equals(items, ((Cart) o).items);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(items);
    }

    public static class Item {
        private final String name;
        private final BigDecimal quantity;
        private final BigDecimal total;

        Item(PositionEntity position) {
            name = position.getName();
            // The quantity is taken as a count of thousandths: a value of 1500 becomes 1.500. A
            // null quantity stays null.
            quantity = position.getQnty() == null ? null : BigDecimal.valueOf(position.getQnty(), 3);
            // The sum is taken as a count of hundredths: 12345 becomes 123.45. A null sum stays
            // null.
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
            if (!(o instanceof Item)) return false;
            Item that = (Item) o;
            return Objects.equals(name, that.name) && Objects.equals(quantity, that.quantity) && Objects.equals(total, that.total);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, quantity, total);
        }
    }
}
