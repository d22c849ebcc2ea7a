/*
 * Renames a tile group from its header caption with the on-screen keyboard. While the keyboard is
 * open, each keystroke is mirrored into the action's caption and the editing flag stays set. On
 * submit the group takes the typed name, or keeps its old one if nothing was typed. The group is
 * then stored in the shared catalog model, the keyboard is hidden, the flag is cleared and the
 * scenario completes. The model arrives asynchronously in init.
 */
package ru.vallera.viki.touch.scenarios.catalog;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.viki.catalog.CatalogTileModel;
import ru.vallera.viki.catalog.VikiCatalogServiceImpl;
import ru.vallera.viki.catalog.tiles.CatalogTileGroup;
import ru.vallera.viki.core.events.IdleEventListener;
import ru.vallera.viki.core.scenarios.catalog.EditTileGroupScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.InputDialogInfo;
import ru.vallera.viki.gwt.core.client.dto.KeyboardInfo;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.KeyboardListener;
import ru.vallera.viki.gwt.entities.dialog.KeyboardAccumulator;
import ru.vallera.viki.gwt.entities.dialog.entry.keyboard.InputDialogEntity;
import ru.vallera.viki.gwt.entities.header.TileGroupServerAction;
import ru.vallera.viki.gwt.main.UI;

/**
 * Реализация изменения группы тачек товаров
 */
public class EditTileGroupScenarioImpl implements EditTileGroupScenario, IdleEventListener {
	
	private CatalogTileModel tileModel;

	@UI
	private DialogManager dialogManager;

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(VikiCatalogServiceImpl.class, (vikiCatalog) -> this.tileModel = vikiCatalog.getCatalogTileModel());
	}
	
	@Override
	public void executeSynced(TileGroupServerAction action) { 
		CatalogTileGroup group = action.getGroup();
		// Marks the caption as being edited until the submit callback clears the flag again.
		action.getEditing().set(true);
		KeyboardListener accumulator = new KeyboardAccumulator(action.getCaption()::set,
				(name) -> {
					// An empty submission, for example deleting every letter and confirming, keeps
					// the previous name rather than storing an empty one.
					group.setName(StringUtils.isNotEmpty(name) ? name
							: group.getName());
					// The caption is reset to the display name, which replaces whatever partial
					// text the keystrokes mirrored into it.
					action.getCaption().set(group.getDisplayName());
					tileModel.updateTileGroup(group);
					dialogManager.hideKeyboard();
					action.getEditing().set(false);
					completeScenario();
				});
		// Preloads the current display name so the user edits the existing text rather than
		// starting blank.
		accumulator.applyString(group.getDisplayName());
		// The keyboard is shown with its locker enabled, and the scenario ends only through the
		// submit callback above.
		dialogManager.showKeyboard(new InputDialogEntity(new InputDialogInfo(), accumulator),
				new ShowKeyboardTask(new KeyboardInfo().setLocker(true)));
	}
}
