/*
 * Builds a settings page with one checkbox per search type, edits the set of enabled types as
 * boxes are toggled, and writes that set back to the cash settings when the scenario finishes.
 * executeSynced must run first, because it loads the set and builds the item list that the toggle
 * and validation callbacks work on. The name-search checkbox has a companion item that opens a
 * dialog for choosing how name search matches. That choice is saved as soon as it is confirmed,
 * and validation keeps the last checked type from being cleared.
 */
package ru.vallera.viki.touch.scenarios.settings.sale_rules;

import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.vallera.pos.catalog.SearchBy;
import ru.vallera.pos.catalog.SearchType;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.core.scenarios.settings.sale_rules.SearchSettingsScenario;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.SelectBoxInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.dialog.selectbox.SelectBoxEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.CheckboxSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RadioSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsGroupItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;

public class SearchSettingsScenarioImpl implements SearchSettingsScenario {

	@UI
	private SettingsPlaceManager settingsManager;
	private CashSettings cashSettings;
	private EnumSet<SearchType> searchSettings;
	private List<BaseSettingsItem> list;
	/**
	 * Assigned only while the NAME_LIKE type is mapped. The search-by-name dialog's confirm
	 * handler updates its description, so it must exist before that dialog is opened.
	 */
	private RunnableSettingsItem catalogSearchByNameType;
	@UI
	private DialogManager dialogManager;

	@Override
	public void init() {
		cashSettings = SettingsManager.getSettings(CashSettings.class);
	}

	@Override
	public String getHeaderTitle() {
		return V.L("Settings.SaleRules.SearchSettings");
	}

	@Override
	public void executeSynced() {
		searchSettings = cashSettings.getSearchSettings();
		list = Stream.of(SearchType.values()).map(this::mapToItem).collect(Collectors.toList());
		// Runs before the page is shown, so a set that already holds a single type opens with that
		// box locked.
		validateItems();
		settingsManager.showSettingPage(new SettingsPageEntity(new SettingsGroupItem("", list)));
	}

	private BaseSettingsItem mapToItem(SearchType searchType) {
		if(searchType.equals(SearchType.NAME_LIKE)) {
			CheckboxSettingsItem searchByName = new CheckboxSettingsItem(searchType.getDescription(), value -> onChangeSelected(value, searchType), searchSettings.contains(searchType));
			catalogSearchByNameType = new RunnableSettingsItem(
					"Тип поиска по наименованию",
					cashSettings.getCatalogSearchByNameType().getDescription(),
					this::selectCatalogSearchByNameType
			);
			// The companion item is visible only while the name-search box is on, because its
			// visibility is bound to the checkbox's change property.
			catalogSearchByNameType.visibleProperty().bind(searchByName.onChangeProperty());
			return new SettingsGroupItem("", searchByName, catalogSearchByNameType).setAdditionalStyle("-column");
		}
		return new CheckboxSettingsItem(searchType.getDescription(), value -> onChangeSelected(value, searchType), searchSettings.contains(searchType));
	}

	private void onChangeSelected(boolean value, SearchType searchType) {
		if (value) {
			searchSettings.add(searchType);
		} else {
			searchSettings.remove(searchType);
		}
		validateItems();
	}

	private void validateItems() {
		// With one type left, each checked box is disabled and given a warning, so the user cannot
		// uncheck it and leave no search type. Example: with two types on, unchecking one makes
		// the size 1, so the remaining box locks. Checking any other box raises the size to 2, and
		// the else branch then enables every item and clears its text.
		if (searchSettings.size() == 1) {
			list.stream().map(s -> (CheckboxSettingsItem) s)
					.filter(CheckboxSettingsItem::get).forEach(item -> {
						item.setEnabled(false);
						item.setDescription(V.L("Settings.SaleRules.SearchSettings.Warning"));
					});
		} else {
			list.forEach(item -> {
				item.setEnabled(true);
				item.setDescription("");
			});
		}
	}

	private void selectCatalogSearchByNameType() {
		dialogManager.showDialog(getSelectCatalogNameSearchType());
	}

	private SelectBoxEntity getSelectCatalogNameSearchType() {
		return new SelectBoxEntity<>(
				Stream.of(SearchBy.values()).map(searchBy ->
						new RadioSettingsItem<>(
								searchBy.getDescription(),
								searchBy,
								searchBy.equals(cashSettings.getCatalogSearchByNameType())
						)
				).collect(Collectors.toList()),
				new SelectBoxInfo(V.L("Settings.SaleRules.SearchTypeSettings.Header")),
				V.L("Common.Buttons.Save")
		)

				.setCloseAction(
						new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), () -> {})
				)
				.setConfirmConsumer(
						(item) -> {
							// The name-search type is stored at once. The enabled search types are
							// stored only in onFinishEvent, and cancel here does nothing.
							cashSettings.setCatalogSearchByNameType((SearchBy) item.getId());
							catalogSearchByNameType.setDescription(((SearchBy) item.getId()).getDescription());
						}
				);
	}

	@Override
	public void onFinishEvent() {
		cashSettings.setSearchSettings(searchSettings);
		completeScenario();
	}
}
