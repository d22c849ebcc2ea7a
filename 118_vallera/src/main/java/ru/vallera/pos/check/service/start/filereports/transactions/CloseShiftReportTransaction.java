/*
 * Builds the shift-closing row from a shift report, with the report's cashier and an unsigned
 * turnover and shift total calculated by the inherited report helpers.
 */
package ru.vallera.pos.check.service.start.filereports.transactions;

import java.util.Date;

import org.apache.commons.lang3.ObjectUtils;

import ru.vallera.pos.check.ReportShiftEntity;
import ru.vallera.pos.check.service.start.filereports.fields.CommonField;
import ru.vallera.pos.check.service.start.filereports.fields.ReportField;

public class CloseShiftReportTransaction extends ReportTransaction {
    public CloseShiftReportTransaction(ReportShiftEntity report) {
        // The document number is the report number plus one, and the date is the shift close time,
        // falling back to the report's commit date.
        super(report.getShift().getCashNum(), report.getShift().getNumShift(),
                report.getNumber() + 1L,
                (Date) ObjectUtils.defaultIfNull(report.getShift().getShiftClose(), report.getDateCommit()));

        setTransactionType(TransactionType.CLOSE_SHIFT);
        setDocumentTypeCode(DocumentTypeCode.CLOSE_SHIFT);
        add(CommonField.CASHIER_TAB_NUM, getCashierTabNumberFromSession(report.getSession()));

        addUnsignedSum(ReportField.TURNOUT, calculateTurnOut(report));
        addUnsignedSum(ReportField.SHIFT_TOTAL, calculateShiftTotal(report));
    }
}
