/*
 * Payload carrying barcodes under an ids field; the given collection is stored by reference, not
 * copied.
 */
package ru.cynelin.start.server.hub.domain.edo;

import java.util.Collection;

import ru.cynelin.domain.BaseRequestData;

public class DisaggregationRequestData implements BaseRequestData {

    private Collection<String> ids;

    public DisaggregationRequestData(Collection<String> ids) {
        this.ids = ids;
    }

}
