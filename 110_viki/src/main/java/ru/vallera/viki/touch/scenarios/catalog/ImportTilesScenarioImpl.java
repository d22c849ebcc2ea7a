/*
 * Imports a tile layout from a JSON file and applies it to the sale screen. On execution it
 * collects the top-level .json files from the USB storage root when the USB daemon reports
 * storage, otherwise from the exchange catalog. With no files it asks for a USB drive, with one it
 * imports at once, and with several it offers a choice. The import loads the file into the tile
 * model, refreshes the tile grid and renames the header tabs. The tile model arrives
 * asynchronously from init, so init must have run and the catalog service must be available before
 * any import.
 */
package ru.vallera.viki.touch.scenarios.catalog;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

import ru.vallera.pos.CashException;
import ru.vallera.pos.start.StartConstants;
import ru.vallera.viki.catalog.CatalogTileModel;
import ru.vallera.viki.catalog.VikiCatalogServiceImpl;
import ru.vallera.viki.catalog.tiles.CatalogTileGroup;
import ru.vallera.viki.core.DaemonManager;
import ru.vallera.viki.core.events.USBStorageEventListener;
import ru.vallera.viki.core.scenarios.catalog.ImportTilesScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.SelectBoxInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsExport;
import ru.vallera.viki.gwt.dialogs.collection.DialogsSettings;
import ru.vallera.viki.gwt.entities.dialog.selectbox.SelectBoxEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.header.TileGroupServerAction;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.common.HeaderManager;
import ru.vallera.viki.gwt.places.sale.TilesManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.daemons.USBStorageDaemon;

public class ImportTilesScenarioImpl implements ImportTilesScenario, USBStorageEventListener {

	private CatalogTileModel tileModel;

	@UI
	private DialogManager dialogManager;
	@UI
	private TilesManager tilesManager;
	@UI
	private HeaderManager headerManager;

	@Override
	public void init() {
		// tileModel stays null until the catalog service bean appears; only then does the callback
		// assign it.
		VikiBundleManager.getBeanWhenAvailable(
				VikiCatalogServiceImpl.class,
				vikiCatalog -> tileModel = vikiCatalog.getCatalogTileModel());
	}

	@Override
	public void executeSynced() {
		Set<Path> files = getFiles();
		if (files.isEmpty()) {
			// The warning's action completes the scenario; eventInsert repeats the file lookup
			// when storage is inserted.
			dialogManager.showDialog(DialogsSettings.warnInsertUSBStorage(this::completeScenario, V.L("Import.Tiles.InsertUSB")));
		} else {
			selectFile(files);
		}
	}

	private void doImport(Path path) {
		try {
			dialogManager.showSpinner(V.L("Import.Tiles.SpinnerMessage"));
			tileModel.importTiles(path);
			tilesManager.updateTiles(tileModel.getInitTiles(), tileModel.getTilesPerGroup());
			// Maps order number to header group, skipping summarize-mode groups; Collectors.toMap
			// throws IllegalStateException if two kept groups share an order number.
			Map<Integer, CatalogTileGroup> tabs = tileModel.getHeaderTabs().stream()
					.filter(CatalogTileGroup::notSummarizeMode)
					.collect(Collectors.toMap(CatalogTileGroup::getOrderNumber, t -> t));
			// Each existing header tab takes the display name of the imported group with the same
			// order number, updating both the group name and the visible caption.
			for (TileGroupServerAction action : headerManager.getHeaderEntity().getTabs()) {
				String displayName = tabs.get(action.getGroup().getOrderNumber()).getDisplayName();
				action.getGroup().setName(displayName);
				action.getCaption().set(displayName);
			}
			completeScenarioVoidResult();
		} catch (CashException e) {
			dialogManager.showDialog(DialogsExport.getErrorDialog(V.L("Import.Tiles.Error"), e.getMessage(), this::completeScenarioVoidResult));
		}
	}

	private void selectFile(Set<Path> files) {
		if (files.size() == 1) {
			// A single candidate is imported without asking.
			doImport(files.iterator().next());
		} else if (files.size() > 1) {
			// Each entry is labelled with the bare file name and imports its own path; entries
			// follow the set's iteration order, which is not sorted, and cancel completes the
			// scenario.
			dialogManager.showSelectBox(new SelectBoxEntity(
					files.stream().map(path -> new RunnableSettingsItem(path.getFileName().toString(), () -> doImport(path))).collect(Collectors.toList()),
					new SelectBoxInfo(V.L("Import.Tiles.SelectFile"))
			).setCloseAction(new DialogServerAction(this::completeScenario, V.L("Common.Buttons.Cancel"))));
		} else {
			// Reached only with an empty set, which here can come from eventInsert when the
			// inserted drive has no .json files.
			dialogManager.showDialog(DialogsSettings.alertHaveNotSupportedFiles(this::completeScenario));
		}
	}

	// json files from the USB storage root, or from the exchange catalog when no storage is present
	private Set<Path> getFiles() {
		// The false argument keeps the search to the top level, and the extension is given without
		// a dot, so "a.json" matches but "dir/a.json" does not.
		return FileUtils.listFiles(
				DaemonManager.getDaemon(USBStorageDaemon.class).filter(USBStorageDaemon::isUsbStorageExists)
						.map(USBStorageDaemon::getUSBStorageRoot).orElse(StartConstants.EXCHANGE_CATALOG).toFile(),
				new String[]{"json"},
				false
		).stream().map(File::toPath).collect(Collectors.toSet());
	}

	@Override
	public void eventInsert(Path root) {
		// The root argument is ignored; the lookup goes through getFiles, so it again checks
		// whether storage is present.
		selectFile(getFiles());
	}

}
