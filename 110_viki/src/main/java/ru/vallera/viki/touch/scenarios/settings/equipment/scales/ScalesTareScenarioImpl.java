/*
 * Lists the stored tares with an add button and opens the edit scenario for a tapped entry. Each
 * row remembers its position in the settings list and passes it to the edit scenario, which writes
 * the list directly; when this scenario resumes, the page is rebuilt from the current settings so
 * renamed, reweighed or deleted entries show. Adding weighs a new tare, appends it and redraws.
 */
package ru.vallera.viki.touch.scenarios.settings.equipment.scales;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.vallera.pos.scales.Tare;
import ru.vallera.pos.settings.ScalesSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.settings.equipment.scales.ScalesEditTareScenario;
import ru.vallera.viki.core.scenarios.settings.equipment.scales.ScalesTareScenario;
import ru.vallera.viki.core.scenarios.settings.equipment.scales.WeightTareScenario;
import ru.vallera.viki.gwt.core.client.dto.ButtonSkin;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.DialogImage;
import ru.vallera.viki.gwt.core.client.dto.SettingsGroupInfo;
import ru.vallera.viki.gwt.core.client.dto.SettingsPageInfo;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsGroupItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;

/**
 * Сценарий просмотра тары
 */
public class ScalesTareScenarioImpl implements ScalesTareScenario {

	@UI
	private SettingsPlaceManager        settingsManager;
	@Use
	private WeightTareScenario          weightTareScenario;
	@Use
	private ScalesEditTareScenario      scalesEditTareScenario;
	private ScalesSettings              settings;

	@Override
	public void init() {
		settings = SettingsManager.getSettings(ScalesSettings.class);
	}

	@Override
	public String getHeaderTitle() {
		return V.L("Settings.Scales.Tare");
	}

	@Override
	public void executeSynced() {
		showPage();
	}

	/**
	 * Преобразовать пару позиция, тара в пункт настроек
	 */
	private RunnableSettingsItem mapToItem(int index, Tare tare) {
		// The captured index stays correct only while the list is unchanged; showPage rebuilds
		// every row after each change.
		return new RunnableSettingsItem(tare.getName(),
				tare.getWeightString(),
				() -> scalesEditTareScenario.runWith(index)
		);
	}

	/**
	 * Добавить тару
	 */
	private void addTare() {
		weightTareScenario.run()
				.ifPresent(
						tare -> 		{
							// The copy with the new tare at the end is stored whole; an empty
							// result from weighing adds nothing.
							List<Tare> items = new ArrayList<Tare>(settings.getTareList());
							items.add(tare);
							settings.setTareList(items);
							showPage();
						});
	}

	/**
	 * Показать список тары с кнопкой добавления
	 */
	private void showPage() {
		Collection<BaseSettingsItem> items = new ArrayList<BaseSettingsItem>();
		int i = 0;
		for (Tare tare : settings.getTareList()) {
				// Positions follow iteration order from 0, so the third tare gets index 2.
				items.add(mapToItem(i++, tare));
		}
		SettingsPageEntity page = new SettingsPageEntity(
				new SettingsPageInfo(items.isEmpty() ? V.L("Settings.Scales.TareNotExists") : null)
						.setAdditionalStyle("-tare")
						.setHintImage(items.isEmpty() ? DialogImage.PLATE : null),
				new SettingsGroupItem(new SettingsGroupInfo(), items));
		page.setFabAction(new DialogServerAction(new DialogActionInfo().setSkin(ButtonSkin.getAddSkin()), (Runnable)this::addTare));
		settingsManager.showSettingPage(page);
	}

	@Override
	public void onResume() {
		// Reading the list again picks up changes made while another scenario ran, including
		// deletions that shift later positions.
		showPage();
		updateHead();
	}
}
