/*
 * Each card operation has two forms. The forms without a listener are defaults that call the
 * listener form with a consumer that drops every message. An implementation therefore supplies
 * only the three listener methods.
 */
package ru.vallera.pos.bank;

import java.util.function.Consumer;

import ru.vallera.pos.HardwareModule;
import ru.vallera.pos.bank.datastruct.AuthorizationData;
import ru.vallera.pos.bank.datastruct.RefundData;
import ru.vallera.pos.bank.datastruct.ReversalData;
import ru.vallera.pos.bank.datastruct.SaleData;
import ru.vallera.pos.bank.exception.BankException;

/**
 * Card operations shared by Bank and BankPlugin; each returns authorization data or throws
 * BankException. The listener receives the terminal's status messages.
 */
public interface BankCommon extends HardwareModule {

	public AuthorizationData sale(SaleData data, Consumer<String> listener) throws BankException;

	public AuthorizationData reversal(ReversalData data, Consumer<String> listener) throws BankException;

	public AuthorizationData refund(RefundData data, Consumer<String> listener) throws BankException;

	public default AuthorizationData sale(SaleData data) throws BankException {
		// The empty lambda drops every status message, so callers of these overloads see no
		// progress.
		return sale(data, s -> {});
	}

	public default AuthorizationData reversal(ReversalData data) throws BankException {
		return reversal(data, s -> {});
	}

	public default AuthorizationData refund(RefundData data) throws BankException {
		return refund(data, s -> {});
	}

}
