package ru.vallera.pos.techprocess;

import ru.vallera.pos.check.WithdrawalEntity;

/**
 * Callback of a cash-out; supplies the cash-out document to print.
 */
public interface CashOutScenarioListener extends DefaultScenarioListener {

	WithdrawalEntity requireWithdrawals();
}
