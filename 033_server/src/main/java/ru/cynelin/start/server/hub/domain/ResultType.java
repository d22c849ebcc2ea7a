/*
 * Maps a cabinet customer's discount result type onto the loyalty DiscountType.
 */
package ru.cynelin.start.server.hub.domain;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.loyal.check.discount.DiscountType;

public enum ResultType {
    PERCENT, SUM, FIXSUM;

    private static final Logger log = LoggerFactory.getLogger(ResultType.class);

    public DiscountType toDiscountType() {
        // PERCENT and SUM map by name; FIXSUM falls to default, logs a warning and yields null, so
        // callers must expect null.
        switch (this) {
            case PERCENT:
                return DiscountType.PERCENT;
            case SUM:
                return DiscountType.SUM;
            // TODO Как обработать FIXSUM?
            default:
                log.warn("Unknown discount type '{}' in kabinet customer", this);
                return null;
        }
    }
}
