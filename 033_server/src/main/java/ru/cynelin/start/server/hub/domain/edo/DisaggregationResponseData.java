/*
 * Holder for disaggregated entries; getData returns the stored list itself, or null if it was
 * never filled.
 */
package ru.cynelin.start.server.hub.domain.edo;

import java.util.List;

import ru.cynelin.start.server.hub.domain.DisaggregatedData;

public class DisaggregationResponseData {

    private List<DisaggregatedData> data;

    public List<DisaggregatedData> getData() {
        return data;
    }
}
