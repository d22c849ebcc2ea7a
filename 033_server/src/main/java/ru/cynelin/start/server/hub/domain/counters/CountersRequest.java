/*
 * Builds the request that reports a cashbox's counters (cash, cashless, balance, unsent OFD
 * document count and shift status) to the COUNTERS URL, and reads the reply as CountersResponse.
 */
package ru.cynelin.start.server.hub.domain.counters;

import java.util.UUID;

import ru.cynelin.domain.BaseRequest;
import ru.cynelin.start.server.hub.HubMethodMapping;

public class CountersRequest extends BaseRequest<CountersResponse> {

    public CountersRequest(UUID uuid, long cash, long cashless, long balance, Long unsentOfdDocumentsCount,
            ShiftStatus shiftStatus) {
        // The UUID identifies the cashbox, and the five values are packed into one
        // CountersRequestData body.
        super(CountersResponse.class, HubMethodMapping.COUNTERS.getUrl(), uuid,
                new CountersRequestData(cash, cashless, balance, unsentOfdDocumentsCount, shiftStatus));
    }
}
