/*
 * Builds the hub request that sends a partner's shift reports. It targets the SHIFTS method URL,
 * expects a DocumentResponse, and carries the reports converted into one ShiftRequestData payload.
 */
package ru.cynelin.start.server.hub.domain.documents.shifts;

import java.util.List;
import java.util.UUID;

import ru.vallera.pos.check.ReportShiftEntity;
import ru.cynelin.domain.BaseRequest;
import ru.cynelin.start.server.hub.HubMethodMapping;
import ru.cynelin.start.server.hub.domain.documents.DocumentResponse;

public class ShiftsRequest extends BaseRequest<DocumentResponse> {

    public ShiftsRequest(
            UUID partnerUUID, List<ReportShiftEntity> reportShifts
    ) {

        super(
                DocumentResponse.class,
                HubMethodMapping.SHIFTS.getUrl(),
                partnerUUID,
                new ShiftRequestData(reportShifts)
        );
    }

}
