/*
 * Wraps shift report entities as one payload, mapping each through the ShiftData report
 * constructor in list order; an empty list gives an empty shifts list.
 */
package ru.cynelin.start.server.hub.domain.documents.shifts;

import java.util.List;
import java.util.stream.Collectors;

import ru.vallera.pos.check.ReportShiftEntity;
import ru.cynelin.domain.BaseRequestData;

@SuppressWarnings({"unused", "MismatchedReadAndWriteOfArray", "FieldCanBeLocal"})
class ShiftRequestData implements BaseRequestData {

    private List<ShiftData> shifts;

    ShiftRequestData(List<ReportShiftEntity> shiftEntity) {
        this.shifts = shiftEntity.stream().map(ShiftData::new).collect(Collectors.toList());
    }

}
