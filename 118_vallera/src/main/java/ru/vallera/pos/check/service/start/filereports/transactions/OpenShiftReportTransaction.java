/*
 * Builds the shift-opening row with document number 0, dated at shift creation or, if that is
 * missing, at the report's commit date. The cashier comes from the session that started the shift,
 * not from the report's own session.
 */
package ru.vallera.pos.check.service.start.filereports.transactions;

import java.util.Date;

import org.apache.commons.lang3.ObjectUtils;

import ru.vallera.pos.check.ReportShiftEntity;
import ru.vallera.pos.check.service.start.filereports.fields.CommonField;

public class OpenShiftReportTransaction extends ReportTransaction {
    public OpenShiftReportTransaction(ReportShiftEntity report) {
        super(report.getShift().getCashNum(), report.getShift().getNumShift(), 0L,
                (Date) ObjectUtils.defaultIfNull(report.getShift().getShiftCreate(), report.getDateCommit()));
        setTransactionType(TransactionType.OPEN_SHIFT);
        setDocumentTypeCode(DocumentTypeCode.OPEN_SHIFT);
        add(CommonField.CASHIER_TAB_NUM, getCashierTabNumberFromSession(report.getShift().getSessionStart()));
    }
}
