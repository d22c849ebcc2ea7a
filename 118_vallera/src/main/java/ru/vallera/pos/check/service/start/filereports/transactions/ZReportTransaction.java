/*
 * Builds the Z-report row for closing a shift, filling turnout, cash sum and shift total from the
 * shift report through the ReportTransaction helpers.
 */
package ru.vallera.pos.check.service.start.filereports.transactions;

import ru.vallera.pos.check.ReportShiftEntity;
import ru.vallera.pos.check.service.start.filereports.fields.ReportField;

public class ZReportTransaction extends ReportTransaction {

    public ZReportTransaction(ReportShiftEntity reportShiftEntity) {
        super(reportShiftEntity);
        setDocumentTypeCode(DocumentTypeCode.CLOSE_SHIFT);
        setTransactionType(TransactionType.Z_REPORT);
        // Turnout is purchases minus returns, while SHIFT_TOTAL below is purchases alone.
        addUnsignedSum(ReportField.TURNOUT, calculateTurnOut(reportShiftEntity));
        addUnsignedSum(ReportField.CASH_SUM, calculateCashSum(reportShiftEntity));
        addUnsignedSum(ReportField.SHIFT_TOTAL, calculateShiftTotal(reportShiftEntity));
    }

}
