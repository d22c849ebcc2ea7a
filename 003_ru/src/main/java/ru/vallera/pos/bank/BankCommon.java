package ru.vallera.pos.bank;

import ru.vallera.pos.HardwareModule;
import ru.vallera.pos.bank.datastruct.AuthorizationData;
import ru.vallera.pos.bank.datastruct.RefundData;
import ru.vallera.pos.bank.datastruct.ReversalData;
import ru.vallera.pos.bank.datastruct.SaleData;
import ru.vallera.pos.bank.exception.BankException;

/**
 * Card operations shared by Bank and BankPlugin; each returns authorization data or throws
 * BankException.
 */
public interface BankCommon extends HardwareModule {

	public AuthorizationData sale(SaleData data) throws BankException;

	public AuthorizationData reversal(ReversalData data) throws BankException;

	public AuthorizationData refund(RefundData data) throws BankException;

}
