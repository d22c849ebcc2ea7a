package ru.vallera.viki.touch.scenarios.catalog;

import java.nio.file.Path;

import ru.vallera.pos.CashException;
import ru.vallera.viki.catalog.CatalogTileModel;
import ru.vallera.viki.catalog.VikiCatalogServiceImpl;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.catalog.ExportTilesScenario;
import ru.vallera.viki.core.scenarios.common.ExportScenario;
import ru.vallera.viki.core.scenarios.reports.Report;
import ru.vallera.viki.core.scenarios.reports.ReportType;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsExport;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

/**
 * Export of the touch tiles (the edit catalog mode's kebab action): the tiles are written as json to the
 * export folder of the exchange catalog and the common export scenario offers the file (USB).
 */
public class ExportTilesScenarioImpl implements ExportTilesScenario {

	@Use
	private ExportScenario exportScenario;

	@UI
	private DialogManager dialogManager;

	private CatalogTileModel tileModel;

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(
				VikiCatalogServiceImpl.class,
				vikiCatalog -> tileModel = vikiCatalog.getCatalogTileModel());
	}

	@Override
	public void executeSynced() {
		Path saved;
		try {
			dialogManager.showSpinner(V.L("Export.Tiles.SpinnerMessage"));
			saved = tileModel.exportTiles(ReportType.TILES.getPathToSave());
		} catch (CashException e) {
			dialogManager.showDialog(DialogsExport.getErrorDialog(ReportType.TILES.getErrorTitle(), e.getMessage(), this::completeScenario));
			return;
		}
		exportScenario.runWith(new Report(ReportType.TILES, saved));
		completeScenario();
	}
}
