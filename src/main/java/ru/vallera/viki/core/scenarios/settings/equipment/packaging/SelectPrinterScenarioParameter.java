/*
 * Immutable pair of a current printer and a change callback; either may be null, which the getters
 * turn into a null name or an empty Optional.
 */
package ru.vallera.viki.core.scenarios.settings.equipment.packaging;

import java.util.Optional;
import java.util.function.Consumer;

import ru.vallera.pos.settings.packaging.DefaultPrintService;

/**
 * The label printer selected now, and what to call with a newly selected one.
 */
public class SelectPrinterScenarioParameter {
	private final DefaultPrintService printer;
	private final Consumer<DefaultPrintService> onChangePrinter;

	public SelectPrinterScenarioParameter(DefaultPrintService printer, Consumer<DefaultPrintService> onChangePrinter) {
		this.printer = printer;
		this.onChangePrinter = onChangePrinter;
	}

	public DefaultPrintService getPrinter() {
		return printer;
	}

	public String getPrinterName() {
		// With no printer held this returns null instead of calling getName() on it.
		return printer != null ? printer.getName() : null;
	}

	public Optional<Consumer<DefaultPrintService>> getOnChangePrinter() {
		return Optional.ofNullable(onChangePrinter);
	}
}
