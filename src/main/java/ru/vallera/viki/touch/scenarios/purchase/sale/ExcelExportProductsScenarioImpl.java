/*
 * Exports the product catalog to a spreadsheet file and hands it on to the common export scenario.
 * executeSynced shows a spinner and has StartCatalogService write the file into the PRODUCTS
 * report path. It then runs ExportScenario with a Report of that type and file, and completes. If
 * writing throws, an error dialog with the message appears instead, and the scenario completes
 * when that dialog is closed.
 */
package ru.vallera.viki.touch.scenarios.purchase.sale;

import java.nio.file.Path;

import ru.vallera.pos.start.catalog.StartCatalogService;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.common.ExportScenario;
import ru.vallera.viki.core.scenarios.reports.ExcelExportProductsScenario;
import ru.vallera.viki.core.scenarios.reports.Report;
import ru.vallera.viki.core.scenarios.reports.ReportType;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsExport;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

/**
 * Export of the goods to an xlsx (the sale mode's kebab action): the catalog writes the file to the products
 * export folder and the common export scenario offers it (USB).
 */
public class ExcelExportProductsScenarioImpl implements ExcelExportProductsScenario {

	@Use
	private ExportScenario exportScenario;

	@UI
	private DialogManager dialogManager;

	private StartCatalogService catalog;

	@Override
	public void init() {
		// The catalog arrives through a callback once its bean is available; until then the field
		// stays null.
		VikiBundleManager.getBeanWhenAvailable(StartCatalogService.class, it -> catalog = it);
	}

	@Override
	public void executeSynced() {
		Path saved;
		try {
			dialogManager.showSpinner(V.L("Export.Products.SpinnerMessage"));
			saved = catalog.excelExportProducts(ReportType.PRODUCTS.getPathToSave());
		} catch (Exception e) {
			dialogManager.showDialog(DialogsExport.getErrorDialog(ReportType.PRODUCTS.getErrorTitle(), e.getMessage(), this::completeScenario));
			return;
		}
		exportScenario.runWith(new Report(ReportType.PRODUCTS, saved));
		completeScenario();
	}
}
