/*
 * Lets the operator pick a document type and then prints it: a detailed receipt copy, a purchase
 * copy, or the last Z report with an optional department report; a refund choice goes to the
 * refund scenario instead. executeSynced first sets the shared REFUND enabled flag, then asks
 * selectDocument for a type and passes it to print. print runs the chosen work between
 * checkOperationAvailableScenario calls with true and then false. The check service, tech process
 * and printer arrive through init callbacks and must be set before executeSynced runs. A
 * FiscalPrinterException ends in an error dialog whose button completes the scenario.
 */
package ru.vallera.viki.touch.scenarios.documents;

import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.DepartReport;
import ru.vallera.pos.check.ShiftEntity;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.techprocess.TechProcessInterface;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.documents.PrintDetailParams;
import ru.vallera.viki.core.scenarios.documents.PrintDetailedReceiptCopyScenario;
import ru.vallera.viki.core.scenarios.purchase.CheckOperationAvailableScenario;
import ru.vallera.viki.core.scenarios.purchase.refund.MakeRefundScenario;
import ru.vallera.viki.core.scenarios.shifts.SelectDocumentScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.scenarios.shifts.PrintDocumentType;

public class PrintDetailedReceiptCopyScenarioImpl implements PrintDetailedReceiptCopyScenario {
	
	/**
	 * Read once when the object is built; isPrintDepartReport is consulted on every Z-report copy.
	 */
	private final CashSettings settings = SettingsManager.getSettings(CashSettings.class);
	
	private TechProcessInterface techProcess;
	private CheckService checkService;
	private FiscalPrinter fiscalPrinter;
	
	@UI
	private DialogManager dialogManager;
	
	@Use
	private SelectDocumentScenario selectDocument;
	
	@Use
	private MakeRefundScenario makeRefundScenario;
	
	@Use
	private CheckOperationAvailableScenario checkOperationAvailableScenario;
	
	@Override
	public void init() {
		// Each field stays null until its callback runs, so executeSynced depends on all three
		// beans having arrived.
		VikiBundleManager.getBeanWhenAvailable(CheckService.class, csi -> this.checkService = csi);
		VikiBundleManager.getBeanWhenAvailable(TechProcessInterface.class, tp -> this.techProcess = tp);
		VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, fpi -> this.fiscalPrinter = fpi);
	}
	
	@Override
	public void executeSynced(PrintDetailParams params) {
		// REFUND is an enum constant, so this flag is shared state. It is reset on every run to
		// the current checkService.checkIsAbsent() result before the list is offered.
		PrintDocumentType.REFUND.setEnabled(checkService.checkIsAbsent());
		
		// An empty Optional becomes null, and print then only completes the scenario.
		PrintDocumentType type = (PrintDocumentType) selectDocument.runWith(params.getAvailableDocs()).orElse(null);
		print(params, type);
		
	}
	
	private void print(PrintDetailParams params, PrintDocumentType type) {
		try {
			// With no type chosen, nothing is printed and neither checkOperationAvailableScenario
			// call is made.
			if (type != null) {
				checkOperationAvailableScenario.runWith(true);
				switch (type) {
					case RECEIPT:
						dialogManager.showSpinner(V.L("Documents.PrintingDetailedReceiptCopySpinner"));
						techProcess.printFullCheckCopy(params.getPurchase());
						break;
					case LAST_PURCHASE_COPY:
					case PURCHASE_COPY:
						dialogManager.showSpinner(V.L("Documents.PrintingDetailedCopySpinner"));
						techProcess.printCheckCopy(params.getPurchase());
						break;
					case LAST_SHIFT:
						dialogManager.showSpinner(V.L("Documents.PrintingZCopySpinner"));
						fiscalPrinter.printLastZReport();
						// The department report is built for the last closed shift from its shift
						// number, fiscal number and getEklzNum value. It is printed only when it
						// has at least one record.
						if (settings.isPrintDepartReport()) {
							ShiftEntity shiftEntity = checkService.getLastClosedShift();
							DepartReport departReport = checkService.makeDepartReport(shiftEntity.getNumShift(), shiftEntity.getFiscalNum(), shiftEntity.getEklzNum());
							
							if (!departReport.getRecords().isEmpty()) {
								techProcess.printDepartReport(departReport);
							}
						}
						break;
					case REFUND:
						// The refund is handed the same params, and this scenario completes right
						// after executeWith returns.
						makeRefundScenario.executeWith(params);
						break;
					default:
						break;
				}
				checkOperationAvailableScenario.runWith(false);
			}
			
			// Reached both after a successful print and when no type was chosen.
			completeScenario();
		} catch (FiscalPrinterException e) {
			// Only FiscalPrinterException is caught. The dialog shows its message, and
			// completeScenario runs when the operator confirms.
			dialogManager.showDialog(DialogsCommons.getSimplePrinterErrorDialog(
				V.L("Shifts.PrintCopyError"),
				e.getMessage(),
				V.L("Common.Buttons.GotIt"),
				this::completeScenario)
			);
		}
	}
}
