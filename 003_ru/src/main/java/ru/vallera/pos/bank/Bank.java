/*
 * Card-terminal service as the rest of the program sees it. On top of the inherited sale, reversal
 * and refund, it manages whether it is enabled, which terminal is selected from the supported
 * ones, the daily log with its timeout, and service operations. The overloads that take a plain
 * Consumer turn it into a CloseShiftListener, so implementations write only the listener forms.
 */
package ru.vallera.pos.bank;

import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;

import ru.vallera.pos.bank.datastruct.BankOperation;
import ru.vallera.pos.bank.exception.BankException;
import ru.vallera.pos.techprocess.CloseShiftListener;

public interface Bank extends BankCommon {

	public void onSettingsChanged(final Consumer<String> changesListener) throws BankException;

	public List<List<String>> dailyLog(CloseShiftListener closeShiftListener) throws BankException;

	/**
	 * Goes through the adapter below, so the consumer sees status text only.
	 */
	public default List<List<String>> dailyLog(Consumer<String> additionalDataConsumer) throws BankException {
		return dailyLog(toCloseShiftListener(additionalDataConsumer));
	}

	public List<? extends BankOperation> getAvailableOperations();

	public List<? extends BankOperation> getAvailableServiceOperations();

	boolean isEnabled();

    public List<BankTerminal> getSupportedTerminals();

    public BankTerminal getBankTerminal();

    public void setBankTerminal(BankTerminal bankTerminal);

    public void setEnabled(boolean enabled);

    public Duration getDailyLogTimeout();
    public void setDailyLogTimeout(Duration duration);

    List<List<String>> processServiceOperation(BankOperation bankInput, CloseShiftListener closeShiftListener) throws BankException;

    /**
     * Same adaptation as dailyLog: only status text reaches the consumer.
     */
    default List<List<String>> processServiceOperation(BankOperation bankInput, Consumer<String> additionalDataConsumer) throws BankException {
        return processServiceOperation(bankInput, toCloseShiftListener(additionalDataConsumer));
    }

    /**
     * The terminal that serves the provider, or null.
     */
    public BankTerminal getByProvider(String provider);

    /**
     * A listener that hands every status to the consumer.
     */
    private static CloseShiftListener toCloseShiftListener(Consumer<String> statusConsumer) {
        // Answers false to every error and ignores progress and finish.
        return new CloseShiftListener() {
            @Override
            public boolean errorTryRepeat(java.util.Set<String> errors, Exception e) {
                return false;
            }

            @Override
            public void showStatus(String status) {
                statusConsumer.accept(status);
            }

            @Override
            public void percentDone(Double percent) {
            }

            @Override
            public void finish(java.util.Set<String> errors) {
            }
        };
    }

	public boolean isDailyLog();
}
