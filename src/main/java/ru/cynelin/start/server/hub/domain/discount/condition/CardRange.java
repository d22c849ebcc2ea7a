/*
 * A card number range kept as two strings; toString joins them as from-to, printing null for a
 * missing end.
 */
package ru.cynelin.start.server.hub.domain.discount.condition;

public class CardRange {
    private String from;
    private String to;

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    @Override
    public String toString() {
        return from + "-" + to;
    }
}
