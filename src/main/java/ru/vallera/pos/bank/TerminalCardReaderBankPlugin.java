package ru.vallera.pos.bank;

import ru.vallera.pos.bank.exception.BankException;

/**
 * A bank plugin whose terminal can serve as a card reader for non-bank (loyalty) cards.
 */
public interface TerminalCardReaderBankPlugin extends BankPlugin {

	boolean isUseTerminalCardReader();

	void activateTerminalCardReader() throws BankException;

	void deactivateTerminalCardReader() throws BankException;

	void showTerminalCardReaderReadCardScreen() throws BankException;

	/**
	 * @return the number of the card read, or null
	 */
	String readCardNumberFromTerminal() throws BankException;

	void eventReadCardIsNotApplied();

	void eventReadCardIsApplied();

	void eventReadCardIsBankCard();
}
