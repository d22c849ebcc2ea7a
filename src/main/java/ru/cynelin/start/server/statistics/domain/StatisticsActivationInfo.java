/*
 * Immutable licence entry: description, numeric code and expiry date are fixed in the constructor.
 * Nothing is checked, so description and expireDate may be null.
 */
package ru.cynelin.start.server.statistics.domain;

import java.time.LocalDate;

/**
 * An active licence of the fiscal printer.
 */
public class StatisticsActivationInfo {
    private final String description;
    /**
     * A primitive, so it is never null.
     */
    private final int code;
    private final LocalDate expireDate;

    public StatisticsActivationInfo(String description, int code, LocalDate expireDate) {
        this.description = description;
        this.code = code;
        this.expireDate = expireDate;
    }

    public String getDescription() {
        return description;
    }

    public int getCode() {
        return code;
    }

    public LocalDate getExpireDate() {
        return expireDate;
    }
}
