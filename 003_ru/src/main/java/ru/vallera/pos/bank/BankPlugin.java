/*
 * Plugin side of a card terminal: it is both a set of card operations and a terminal with a name
 * and a provider. It adds flags and intervals for polling terminal state while online and while
 * offline, the daily log, and an optional search step. Defaults give no service operations, a
 * daily log that drops messages, and a search that only starts the plugin.
 */
package ru.vallera.pos.bank;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import ru.vallera.pos.bank.datastruct.BankOperation;
import ru.vallera.pos.bank.exception.BankException;

public interface BankPlugin extends BankCommon, BankTerminal {

	public boolean requestTerminalStateIfOnline();
	public boolean requestTerminalStateIfOffline();

	public long getCheckIntervalWhenOnline();
	public void setCheckIntervalWhenOnline(long interval);

	public long getCheckIntervalWhenOffline();
	public void setCheckIntervalWhenOffline(long interval);

	public List<List<String>> dailyLog(Consumer<String> messageListener) throws BankException;

	public default List<List<String>> dailyLog() throws BankException {
		return dailyLog(s -> {});
	}

	/**
	 * Finds and connects the terminal, reporting progress to info; by default it only starts the
	 * plugin.
	 */
	public default void search(Consumer<String> info) throws BankException {
		// Ignores info, so overriding plugins report progress themselves.
		start();
	}

	public List<? extends BankOperation> getAvailableOperations();

	public default List<? extends BankOperation> getAvailableServiceOperations() {
		return Collections.emptyList();
	}

	@Override
	public String getReadableName();

	@Override
	public String getProvider();

	/**
	 * False by default; plugins that find their terminal override it.
	 */
	public default boolean isSearchable() {
		return false;
	}
}
