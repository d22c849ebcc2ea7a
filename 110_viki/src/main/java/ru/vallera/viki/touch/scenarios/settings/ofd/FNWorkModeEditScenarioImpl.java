/*
 * Shows a checkbox picker of work modes, or agent modes when the parameter says so. It completes
 * with the original list on Cancel or the edited copy on Save. Offered modes come from
 * WorkMode.availableValues for the FFD version, agent flag and fiscal flag, and are sorted in
 * their natural order.
 */
package ru.vallera.viki.touch.scenarios.settings.ofd;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import ru.vallera.pos.fiscalprinter.FFDVersion;
import ru.vallera.pos.fiscalprinter.WorkMode;
import ru.vallera.viki.core.scenarios.settings.ofd.FNWorkModeEditScenario;
import ru.vallera.viki.core.scenarios.settings.ofd.WorkModeParameter;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.SelectBoxInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.dialog.selectbox.SelectBoxEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.settings.CheckboxSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

public class FNWorkModeEditScenarioImpl implements FNWorkModeEditScenario {

	private Set<WorkMode> selected;
	/**
	 * Kept in a field because both the title choice and getItems read it.
	 */
	private boolean isAgents;

	@UI private DialogManager dialogManager;

	@Override
	public void executeSynced(WorkModeParameter param) {
		// A copy, so toggling never alters the caller's collection. Input modes that are not
		// offered stay in it and are returned on Save.
		selected = new HashSet<>(param.getWorkModes());
		isAgents = param.isAgents();
		DialogServerAction closeAction = new DialogServerAction(
				new DialogActionInfo(V.L("Common.Buttons.Cancel")),
				(Runnable) () -> completeScenario(param.getWorkModes()));
		DialogServerAction confirmAction = new DialogServerAction(
				new DialogActionInfo(V.L("Common.Buttons.Save")),
				(Runnable) () -> completeScenario(selected));
		SelectBoxEntity<CheckboxSettingsItem> content = new SelectBoxEntity<>(
				getItems(param.getFfdVersion(), param.isFiscal()),
				new SelectBoxInfo(isAgents ? V.L("Settings.SaleRules.Agent") : V.L("Settings.KKT.WorkModes")))
				.setCloseAction(closeAction)
				.setConfirmAction(confirmAction);
		dialogManager.showSelectBox(content);
	}

	private List<CheckboxSettingsItem> getItems(FFDVersion ffdVersion, boolean isFiscal) {
		return WorkMode.availableValues(ffdVersion, isAgents, isFiscal)
				.stream()
				.sorted()
				.map(this::makeSelectElement)
				.collect(Collectors.toList());
	}

	private CheckboxSettingsItem makeSelectElement(WorkMode workMode) {
		// Each checkbox only adds or removes its own mode; nothing here disables Save, so an empty
		// selection can be saved.
		return new CheckboxSettingsItem(workMode.getLabel(),newValue -> {
			if (newValue) {
				selected.add(workMode);
			} else {
				selected.remove(workMode);
			}
		}, selected.contains(workMode));
	}
}
