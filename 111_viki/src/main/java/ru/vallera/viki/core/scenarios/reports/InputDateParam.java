/*
 * Holds the input for a date-entry scenario: an initial date and a flag saying whether an empty
 * answer is allowed.
 */
package ru.vallera.viki.core.scenarios.reports;

import java.time.LocalDate;

public class InputDateParam {

    private final LocalDate date;

    private final boolean canEmpty;

    public InputDateParam(LocalDate date, boolean canEmpty) {
        this.date = date;
        this.canEmpty = canEmpty;
    }

    public LocalDate getDate() {
        return date;
    }

    public boolean isCanEmpty() {
        return canEmpty;
    }
}
