/*
 * Base for shift-report rows, adding the totals that report transactions compute from a
 * ReportShiftEntity.
 */
package ru.vallera.pos.check.service.start.filereports.transactions;

import java.util.Date;

import ru.vallera.pos.check.ReportShiftEntity;

abstract class ReportTransaction extends BaseTransaction {

	ReportTransaction(ReportShiftEntity reportShiftEntity) {
		super(reportShiftEntity);
	}
	
	ReportTransaction(Long cashNumber, Long shiftNumber, Long documentNumber, Date date) {
		super(cashNumber, shiftNumber, documentNumber, date);
	}

	/**
	 * Cash in the drawer, for example purchases 1000, returns 200, cash in 300 and cash out 100
	 * give 1000 - 200 + 300 - 100 = 1000.
	 */
	long calculateCashSum(ReportShiftEntity reportShiftEntity) {
		return reportShiftEntity.getSumCashPurchase() - reportShiftEntity.getSumCashReturn() + reportShiftEntity.getSumCashIn()
				- reportShiftEntity.getSumCashOut();
	}

	long calculateShiftTotal(ReportShiftEntity reportShiftEntity) {
		return reportShiftEntity.getSumPurchase();
	}

	/**
	 * Turnout nets returns out of purchases: 1000 - 200 = 800.
	 */
	long calculateTurnOut(ReportShiftEntity reportShiftEntity) {
		return reportShiftEntity.getSumPurchase() - reportShiftEntity.getSumReturn();
	}

}
