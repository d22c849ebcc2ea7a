/*
 * Describes one licence of the printer by an integer code and an expiry date; equality and the
 * hash both use the code and the date together.
 */
package ru.cynelin.start.server.hub.domain.cash_info;

import java.io.Serializable;
import java.time.LocalDate;

/**
 * An active licence (service) of the fiscal printer: its code and expiry date.
 */
public class Service implements Serializable {
    private int code;
    private LocalDate expireDate;

    public Service() {
    }

    public Service(int code, LocalDate expireDate) {
        this.code = code;
        this.expireDate = expireDate;
    }

    public int getCode() {
        return code;
    }

    public LocalDate getExpireDate() {
        return expireDate;
    }

    @Override
    public boolean equals(Object o) {
        // Two services with the same code but different dates are not equal, and a null date
        // equals only another null date.
        return o instanceof Service && ((Service) o).code == code && java.util.Objects.equals(((Service) o).expireDate, expireDate);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(code, expireDate);
    }
}
