package ru.vallera.viki.core.scenarios.settings.equipment.bank;

import java.util.List;

import ru.vallera.pos.bank.datastruct.BankOperation;

/**
 * The bank operations to offer, and whether the daily log item is shown with them.
 */
public class BankOperationsParams {
	private final boolean showDailyLog;
	private final List<? extends BankOperation> operations;

	public BankOperationsParams(boolean showDailyLog, List<? extends BankOperation> operations) {
		this.showDailyLog = showDailyLog;
		this.operations = operations;
	}

	public boolean isShowDailyLog() {
		return showDailyLog;
	}

	public List<? extends BankOperation> getOperations() {
		return operations;
	}
}
