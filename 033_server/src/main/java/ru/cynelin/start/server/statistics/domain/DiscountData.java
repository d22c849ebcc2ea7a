/*
 * Sums the counts in the manual and automatic maps of action-plugin sets once at construction and
 * keeps each map together with its total.
 */
package ru.cynelin.start.server.statistics.domain;

import java.util.Map;
import java.util.Set;

import ru.vallera.discounts.enums.ActionPluginRegistry;

public class DiscountData {

    private final Long manualSize;
    private Map<Set<ActionPluginRegistry>, Long> manual;
    private final Long automaticSize;
    private Map<Set<ActionPluginRegistry>, Long> automatic;

    public DiscountData(Map<Set<ActionPluginRegistry>, Long> manual, Map<Set<ActionPluginRegistry>, Long> automatic) {
        // For a map {A=3, B=2} the total is 5, and an empty map gives 0; a null map or a null
        // count throws NullPointerException, and later edits to the map do not change the stored
        // total.
        manualSize = manual.values().stream().mapToLong(value -> value).sum();
        this.manual = manual;
        automaticSize = automatic.values().stream().mapToLong(value -> value).sum();
        this.automatic = automatic;
    }
}
