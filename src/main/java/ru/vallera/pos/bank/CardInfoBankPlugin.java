package ru.vallera.pos.bank;

import java.util.List;

import ru.vallera.pos.bank.datastruct.BankCard;
import ru.vallera.pos.bank.exception.BankException;

/**
 * A bank plugin whose terminal can read a card without a payment, and that is connected over a
 * chosen port and connection type.
 */
public interface CardInfoBankPlugin extends BankPlugin {

	BankCard getBankCardInfo() throws BankException;

	List<ConnectionType> getConnectionTypes();

	ConnectionType getConnectionType();

	void setConnectionType(ConnectionType connectionType);

	List<String> getAvailablePorts();
}
