/*
 * Lets the user view, rename, reweigh or delete one tare entry of the scales settings, chosen by
 * its position in the stored tare list. init loads the settings object; executeSynced then records
 * the position, fetches the tare and shows two runnable rows whose handlers change it. Each change
 * copies the current list, alters the slot at the remembered position and stores the copy through
 * setTareList, so the position must still match the list the caller saw.
 */
package ru.vallera.viki.touch.scenarios.settings.equipment.scales;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.scales.Tare;
import ru.vallera.pos.settings.ScalesSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.events.DeleteEventListener;
import ru.vallera.viki.core.scenarios.common.input.InputStringParam;
import ru.vallera.viki.core.scenarios.common.input.InputStringScenario;
import ru.vallera.viki.core.scenarios.settings.equipment.scales.ScalesEditTareScenario;
import ru.vallera.viki.core.scenarios.settings.equipment.scales.WeightTareScenario;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardLayout;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsSettings;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.header.HeaderTools;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;

/**
 * Сценарий просмотра и редактирования параметра тары
 */
public class ScalesEditTareScenarioImpl implements ScalesEditTareScenario, DeleteEventListener {

	@UI
	private DialogManager                dialogManager;
	@UI
	private SettingsPlaceManager         settingsManager;
	@Use
	private InputStringScenario          inputStringScenario;
	@Use
	private WeightTareScenario           weightTareScenario;
	/**
	 * Null until executeSynced runs, so getHeaderTitle depends on that call coming first.
	 */
	private Tare                         tare;
	/**
	 * Kept as fields so row descriptions can be refreshed after an edit without rebuilding the
	 * page.
	 */
	private RunnableSettingsItem         name;
	private RunnableSettingsItem         weight;
	private ScalesSettings               settings;
	/**
	 * Position in the settings tare list, e.g. 2 for the third entry; used for both replacement
	 * and removal.
	 */
	private int                          index;

	@Override
	public void init() {
		settings = SettingsManager.getSettings(ScalesSettings.class);
	}

	@Override
	public List<HeaderTools> getHeaderTools() {
		// Показываем только кнопку удаления
		return Collections.singletonList(HeaderTools.DELETE);
	}

	@Override
	public String getHeaderTitle() {
		// Заголовок сценария использует параметр сценария
		return tare.getName();
	}

	@Override
	public void executeSynced(Integer index) {
		this.index = index;
		List<Tare> tareList = settings.getTareList();
		// Throws IndexOutOfBoundsException if index lies outside the current list.
		tare = tareList.get(index);
		name = new RunnableSettingsItem(
				V.L("Common.Title"),
				tare.getName(),
				this::onChangeName);
		weight = new RunnableSettingsItem(
				V.L("Common.Weight"),
				tare.getWeightString(),
				this::onWeight);

		SettingsPageEntity page = new SettingsPageEntity(
				name,
				weight);
		settingsManager.showSettingPage(page);
	}

	private void onWeight() {
		// An empty result leaves everything unchanged; otherwise the returned tare object replaces
		// the current one both here and in the stored list.
		weightTareScenario.runWith(tare.getName()).ifPresent(tare -> {
			weight.setDescription(tare.getWeightString());
			this.tare = tare;
			List<Tare> tareList = new ArrayList<>(settings.getTareList());
			tareList.set(index, this.tare);
			settings.setTareList(tareList);
		});
	}

	private void onChangeName() {
		new InputStringParam(V.L("Settings.Scales.RenameTare"), StringUtils::isNotBlank, ShowKeyboardTask.stringTask(KeyboardLayout.RU))
			.setInitText(tare.getName());
		// isNotBlank rejects empty or whitespace-only names, and the input starts with the current
		// name.
		inputStringScenario.runWith(new InputStringParam(V.L("Settings.Scales.RenameTare"), StringUtils::isNotBlank, ShowKeyboardTask.stringTask(KeyboardLayout.RU))
				.setInitText(tare.getName()))
		.ifPresent(newName -> {
			// The name is set on the existing tare object before the list is stored again;
			// updateHead redraws the title, which getHeaderTitle reads from that name.
			this.tare.setName(newName);
			name.setDescription(newName);
			List<Tare> tareList = new ArrayList<>(settings.getTareList());
			tareList.set(index, this.tare);
			settings.setTareList(tareList);
			updateHead();
		});
	}

	@Override
	public void eventDeletePressed() {
		dialogManager.showDialog(DialogsSettings.warnConfirmDeleteTare(tare.getName(), () -> {
			List<Tare> tareList = new ArrayList<>(settings.getTareList());
			// index is an int, so List.remove(int) drops the entry by position rather than
			// searching for an equal object.
			tareList.remove(index);
			settings.setTareList(tareList);
			completeScenarioVoidResult();
		}));
	}

}
