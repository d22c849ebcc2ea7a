package ru.vallera.pos.bank;

import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;

import ru.vallera.pos.bank.datastruct.BankOperation;
import ru.vallera.pos.bank.exception.BankException;

/**
 * Full bank module: the card operations, plus settings, terminal choice, daily log and service
 * operations.
 */
public interface Bank extends BankCommon {

	public void onSettingsChanged(final Consumer<String> changesListener) throws BankException;

	public List<List<String>> dailyLog(Consumer<String> additionalDataConsumer) throws BankException;

	public List<? extends BankOperation> getAvailableOperations();

	public List<? extends BankOperation> getAvailableServiceOperations();

	boolean isEnabled();

    public List<BankTerminal> getSupportedTerminals();

    public BankTerminal getBankTerminal();

    public void setBankTerminal(BankTerminal bankTerminal);

    public void setEnabled(boolean enabled);

    /**
     * Time limit for the daily log, kept per module.
     */
    public Duration getDailyLogTimeout();
    public void setDailyLogTimeout(Duration duration);

    /**
     * Runs one operation, such as one from getAvailableServiceOperations.
     */
    List<List<String>> processServiceOperation(BankOperation bankInput, Consumer<String> additionalDataConsumer) throws BankException;

	public boolean isDailyLog();
}
