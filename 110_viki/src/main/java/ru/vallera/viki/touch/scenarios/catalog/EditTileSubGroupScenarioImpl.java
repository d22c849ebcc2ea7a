/*
 * Renames the open sub group through the page header with the on-screen keyboard. Keystrokes are
 * mirrored into the header description while its editing flag is set. Input is limited to 30
 * characters. On submit the group takes the typed name, or keeps its old one when the input is
 * empty. The group is then stored as a sub group in the shared catalog model, the keyboard is
 * hidden, the editing flag is cleared and the scenario completes. The model is delivered
 * asynchronously through init.
 */
package ru.vallera.viki.touch.scenarios.catalog;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.viki.catalog.CatalogTileModel;
import ru.vallera.viki.catalog.VikiCatalogServiceImpl;
import ru.vallera.viki.catalog.tiles.CatalogTileGroup;
import ru.vallera.viki.core.scenarios.catalog.EditTileSubGroupScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.InputDialogInfo;
import ru.vallera.viki.gwt.core.client.dto.KeyboardInfo;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.dialog.KeyboardAccumulator;
import ru.vallera.viki.gwt.entities.dialog.entry.keyboard.InputDialogEntity;
import ru.vallera.viki.gwt.entities.header.HeaderEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.common.HeaderManager;

public class EditTileSubGroupScenarioImpl implements EditTileSubGroupScenario {

	private CatalogTileModel tileModel;

	@UI
	private DialogManager dialogManager;
	@UI
	private HeaderManager headerManager;

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(VikiCatalogServiceImpl.class, (vikiCatalog) -> this.tileModel = vikiCatalog.getCatalogTileModel());
	}

	@Override
	public void executeSynced(CatalogTileGroup group) {
		HeaderEntity headerEntity = headerManager.getHeaderEntity();
		headerEntity.getDescriptionEditing().set(true);
		KeyboardAccumulator accumulator = new KeyboardAccumulator(headerEntity.getDescription()::set, (name) -> {
			// An empty submission keeps the current name, so the header never ends up blank.
			group.setName(StringUtils.isNotEmpty(name) ? name : group.getName());
			// The header is set back to the final name, replacing the partial text mirrored in
			// while typing.
			headerEntity.getDescription().set(group.getName());
			tileModel.updateTileSubGroup(group);
			dialogManager.hideKeyboard();
			headerEntity.getDescriptionEditing().set(false);
			completeScenario();
		});
		// Input longer than 30 characters is rejected by the accumulator's validator, so a 31st
		// character cannot be added.
		accumulator.getInputValidator().and(v -> StringUtils.length(v) <= 30);
		// Starts from the raw group name, not a display name, so the user edits what is stored.
		accumulator.applyString(group.getName());
		dialogManager.showKeyboard(new InputDialogEntity(new InputDialogInfo(), accumulator), new ShowKeyboardTask(new KeyboardInfo().setLocker(true)));
	}
}
