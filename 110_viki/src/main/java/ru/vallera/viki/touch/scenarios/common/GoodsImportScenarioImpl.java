/*
 * Imports goods into the catalog from a set of spreadsheet paths after the user confirms. A null
 * or empty set ends the scenario at once. With one path, confirming imports it directly. With
 * several, a select box lists the file names, and the chosen file is imported on CoreExecutor.
 * doImport shows a spinner, imports the single path and ends in a success or failure dialog, each
 * of which completes the scenario.
 */
package ru.vallera.viki.touch.scenarios.common;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.start.catalog.StartCatalogService;
import ru.vallera.viki.core.scenarios.common.GoodsImportScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.excel.ExcelImportResult;
import ru.vallera.viki.executors.CoreExecutor;
import ru.vallera.viki.gwt.core.client.dto.DialogImage;
import ru.vallera.viki.gwt.core.client.dto.SelectBoxInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.dialogs.collection.DialogsImport;
import ru.vallera.viki.gwt.entities.dialog.selectbox.SelectBoxEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.VikiLang;

public class GoodsImportScenarioImpl implements GoodsImportScenario {
	private static final Logger log = LoggerFactory.getLogger(GoodsImportScenarioImpl.class);

	private StartCatalogService catalogService;

	@UI
	private DialogManager dialogManager;

	@Override
	public void init() {
		// The catalog service field stays null until this callback runs.
		VikiBundleManager.getWhenAvailable(StartCatalogService.class, startCatalogService -> catalogService = startCatalogService);
	}

	@Override
	public void executeSynced(Set<Path> params) {
		// CollectionUtils.isEmpty treats a null set as empty as well.
		if (CollectionUtils.isEmpty(params)) {
			completeScenario();
			return;
		}
		dialogManager.showDialog(DialogsCommons.warnConfirmation(DialogImage.PRODUCTS_WARN,
				params.size() == 1 ? VikiLang.getString("Common.Buttons.Load") : VikiLang.getString("Common.Buttons.SelectFile"),
				VikiLang.getString("Import.Confirmation"), null, () -> onConfirm(params), this::onCancel));
	}

	private void onConfirm(Set<Path> params) {
		// A single file is imported on the thread that runs the confirm action. With, for example,
		// three paths, three select-box items are built, each named by its file name and each
		// importing its own path. Closing the box cancels the import.
		if (params.size() == 1) {
			doImport(params.iterator().next());
		} else {
			dialogManager.showSelectBox(new SelectBoxEntity(
					params.stream()
							.map(path -> new RunnableSettingsItem(path.getFileName().toString(), () -> onLoad(path)))
							.collect(Collectors.toList()),
					new SelectBoxInfo(VikiLang.getString("Import.SelectFile")))
							.setCloseAction(new DialogServerAction(this::onCancel, VikiLang.getString("Common.Buttons.Cancel")))
			);
		}
	}

	private void onLoad(Path path) {
		// The task is tagged with this class's simple name.
		CoreExecutor.runAsync(() -> doImport(path), GoodsImportScenarioImpl.class.getSimpleName());
	}

	private void doImport(Path path) {
		try {
			dialogManager.showSpinner(VikiLang.getString("Import.SpinnerMessage"));
			// The catalog service is called with a one-element set, so each import covers exactly
			// one file.
			ExcelImportResult importResult = catalogService.importFromExcel(Collections.singleton(path));
			log.info(importResult.toString());
			dialogManager.showDialog(DialogsImport.importSuccessful(this::completeScenario));
		} catch (Exception e) {
			// Any exception is logged with the file name and reported to the user with that same
			// name.
			log.error("Error on import {}", path.getFileName(), e);
			dialogManager.showDialog(DialogsImport.importFail(
					VikiLang.getString("Import.ErrorMessage", new Object[]{path.getFileName().toString()}), this::completeScenario));
		}
	}

	private void onCancel() {
		completeScenario();
	}
}
