package ru.vallera.viki.core.scenarios.common;

import java.util.Optional;

/**
 * Shared by PrintErrorScenario and BankErrorScenario; both callbacks may be null.
 */
public class PrintErrorScenarioParams {
	private Optional<Exception> printerError;
	private Runnable onRepeat;
	private Runnable onCancelReceipt;

	/**
	 * @param onRepeat - сценарий который должен быть выполнен при нажатии на кнопку "повторить" или null, не выводим
	 * если null
	 * @param onCancelReceipt - сценарий который должен быть выполнен при нажатии на кнопку "отмена" или null, не выводим если
	 * null
	 */
	public PrintErrorScenarioParams(Exception printerError, Runnable onRepeat, Runnable onCancelReceipt) {
		// Wrapped so that getPrinterError never returns null; a null exception gives an empty
		// Optional.
		this.printerError = Optional.ofNullable(printerError);
		this.onRepeat = onRepeat;
		this.onCancelReceipt = onCancelReceipt;
	}

	public Runnable getOnRepeat() {
		return onRepeat;
	}

	public Runnable getOnCancelReceipt() {
		return onCancelReceipt;
	}

	public Optional<Exception> getPrinterError() {
		return printerError;
	}
}
