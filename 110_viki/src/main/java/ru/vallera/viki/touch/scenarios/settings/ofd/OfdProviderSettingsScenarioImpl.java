/*
 * Edits the OFD provider on a settings page. One row opens a provider chooser, and the others show
 * or edit the chosen provider's name, host, port, INN and check URL. executeSynced stores the
 * incoming provider, builds the rows with initPage, then fills them with refreshFields; initPage
 * must run first because refreshFields writes into the items it creates. Two boolean properties
 * track whether the provider is custom or the Taxcom test one, and the rows bind their visibility
 * or enablement to them. Finishing completes the scenario with the provider only when it is valid;
 * otherwise its invalid fields are listed in an alert.
 */
package ru.vallera.viki.touch.scenarios.settings.ofd;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.ofd.OfdProvider;
import ru.vallera.pos.settings.OfdProviderSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.core.scenarios.about.CommonSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.ofd.OfdProviderSettingsScenario;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.SelectBoxInfo;
import ru.vallera.viki.gwt.core.client.dto.SimpleDialogInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.VikiBooleanProperty;
import ru.vallera.viki.gwt.entities.VikiProperty;
import ru.vallera.viki.gwt.entities.dialog.listbox.ListBoxBuilder;
import ru.vallera.viki.gwt.entities.dialog.listbox.ListBoxEntity;
import ru.vallera.viki.gwt.entities.dialog.selectbox.SelectBoxEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.dialog.simple.SimpleDialogEntity;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.EditableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.InnSettingsItem;
import ru.vallera.viki.gwt.entities.settings.NetworkPortSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RadioSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.utils.DebugUtils;

public class OfdProviderSettingsScenarioImpl implements OfdProviderSettingsScenario, CommonSettingsScenario {

	private static final Logger log = LoggerFactory.getLogger(OfdProviderSettingsScenarioImpl.class);

	private OfdProviderSettings providerSettings;
	private SettingsPageEntity page;

	private EditableSettingsItem ofdNameSetting;
	private EditableSettingsItem serverHostSetting;
	private EditableSettingsItem serverPortSetting;
	private EditableSettingsItem innSetting;
	private RunnableSettingsItem providerEdit;
	private EditableSettingsItem checkingUrlSetting;

	/**
	 * The provider being edited. The edit rows mutate it in place, and choosing another provider
	 * replaces the reference entirely.
	 */
	private OfdProvider currentProvider;

	/**
	 * The rows bind to these objects in initPage, so refreshFields must set their values rather
	 * than create new properties, or the bindings would be lost.
	 */
	private VikiBooleanProperty isCustomProvider;
	private VikiBooleanProperty isTaxcomTest;

	@UI
	private DialogManager dialogManager;
	@UI
	private SettingsPlaceManager settingsManager;

	@Override
	public void init() {
		providerSettings = SettingsManager.getSettings(OfdProviderSettings.class);
	}

	@Override
	public String getHeaderTitle() {
		return V.L("Settings.KKT.TaxModes.Header");
	}

	@Override
	public void executeSynced(OfdProvider currentProvider) {
		this.currentProvider = currentProvider;
		initPage();
		refreshFields();

		// A provider reporting isNull opens the provider chooser immediately, before the page
		// itself is shown.
		if (currentProvider.isNull()) {
			providerEdit.getOnAction().run();
		}

		settingsManager.showSettingPage(page);
	}

	private void initPage() {
		isCustomProvider = new VikiBooleanProperty(currentProvider.isCustom());
		isTaxcomTest = new VikiBooleanProperty(currentProvider.isTaxcomTest());
		providerEdit = new RunnableSettingsItem(V.L("Settings.OFD.Full"), this::onProviderEdit);

		ofdNameSetting = new EditableSettingsItem(V.L("Settings.OFD.Name"), value -> {
			currentProvider.setName(value);
			refreshFields();
		}, (Predicate<String>) StringUtils::isNotEmpty);
		// The name row is visible only for a custom provider. The host, port, INN and URL rows
		// below are editable for a custom provider or the Taxcom test provider, and disabled for
		// the others.
		ofdNameSetting.visibleProperty().bind((VikiProperty) isCustomProvider);

		serverHostSetting = new EditableSettingsItem(V.L("Settings.OFD.Host"), value -> {
			currentProvider.setHost(value);
			refreshFields();
		}, (Predicate<String>) StringUtils::isNotEmpty);
		serverHostSetting.getEnabled().bind((VikiProperty) isCustomProvider.or(isTaxcomTest));

		serverPortSetting = new NetworkPortSettingsItem(V.L("Settings.OFD.Port"), value -> {
			// Integer.parseInt throws NumberFormatException if the value is not an integer string.
			currentProvider.setPort(Integer.parseInt(value));
			refreshFields();
		});
		serverPortSetting.getEnabled().bind((VikiProperty) isCustomProvider.or(isTaxcomTest));

		innSetting = new InnSettingsItem(V.L("Settings.OFD.INN"), "", value -> {
			currentProvider.setInn(value);
			refreshFields();
		});
		innSetting.getEnabled().bind((VikiProperty) isCustomProvider.or(isTaxcomTest));

		checkingUrlSetting = new EditableSettingsItem(V.L("Settings.OFD.CheckAddress"), value -> {
			currentProvider.setUrl(value);
			refreshFields();
		});
		checkingUrlSetting.getEnabled().bind((VikiProperty) isCustomProvider.or(isTaxcomTest));

		page = new SettingsPageEntity(new BaseSettingsItem[]{
				providerEdit,
				ofdNameSetting,
				serverHostSetting,
				serverPortSetting,
				innSetting,
				checkingUrlSetting
		});
	}

	private void onProviderEdit() {
		dialogManager.showDialog((Entity) getSelectCynelinDialog());
	}

	private ListBoxEntity getSelectCynelinDialog() {
		// Cynelin and "other provider" are always offered. The two test providers appear only
		// when the debug flag is set.
		ListBoxBuilder result = ListBoxBuilder.of(V.L("Settings.OFD.Provider"))
				.action(providerSettings.getCynelin().getName(), () -> onProviderSelected(providerSettings.getCynelin()));

		if (DebugUtils.hasDebugFlag()) {
			result.action(providerSettings.getTaxcomTest().getName(), () -> onProviderSelected(providerSettings.getTaxcomTest()))
					.action(providerSettings.getCynelinTest().getName(), () -> onProviderSelected(providerSettings.getCynelinTest()));
		}

		return result.action(V.L("Settings.OFD.OtherProvider"), this::onOtherProviderSelected)
				.close(dialogManager::closeDialog)
				.build();
	}

	private void onProviderSelected(OfdProvider provider) {
		currentProvider = provider;
		refreshFields();
	}

	private void onOtherProviderSelected() {
		// Lists the remaining providers as radio items. The one matching the current provider by
		// id is pre-selected, and a custom provider is labelled as manual input instead of by its
		// name.
		SelectBoxEntity<RadioSettingsItem<String>> content = new SelectBoxEntity<>(
				providerSettings.getOtherProviders()
						.map(this::makeSelectElement)
						.collect(Collectors.toList()),
				new SelectBoxInfo(V.L("Settings.OFD.Provider")), V.L("Common.Buttons.Save")
		).setCloseAction(new DialogServerAction(() -> {
			// Cancel only closes the dialog when the current provider is already valid. Otherwise
			// it goes through onFinishEvent, which completes the scenario or shows the
			// invalid-fields alert.
			if (currentProvider.isValid()) {
				dialogManager.closeDialog();
			} else {
				onFinishEvent();
			}
		}, V.L("Common.Buttons.Cancel")))
				.setConfirmConsumer(this::onSaveProvider);
		dialogManager.showSelectBox(content);
	}

	private RadioSettingsItem<String> makeSelectElement(OfdProvider provider) {
		return new RadioSettingsItem<>(
				provider.isCustom() ? V.L("Settings.OFD.ManualInput") : provider.getName(),
				provider.getId(),
				currentProvider.compareById(provider)
		);
	}

	private void onSaveProvider(RadioSettingsItem<String> provider) {
		// The provider is fetched again from settings by the selected item's id; the radio item
		// carries only the label and id.
		currentProvider = providerSettings.getProvider(provider.getId());
		refreshFields();
	}

	private void refreshFields() {
		isCustomProvider.set(currentProvider.isCustom());
		isTaxcomTest.set(currentProvider.isTaxcomTest());
		providerEdit.setDescription(currentProvider.isCustom() ? V.L("Settings.OFD.CustomProvider") : currentProvider.getName());
		ofdNameSetting.setDescription(currentProvider.getName());
		checkingUrlSetting.setDescription(currentProvider.getUrl());
		serverHostSetting.setDescription(currentProvider.getHost());
		int port = currentProvider.getPort();
		// A port of 0 shows an empty description: port 0 displays blank, while port 7777 displays
		// "7777".
		serverPortSetting.setDescription(port == 0 ? "" : String.valueOf(port));
		innSetting.setDescription(currentProvider.getInn());
	}

	@Override
	public void onResume() {
		// Refreshes the existing rows from currentProvider and re-shows the page built earlier, so
		// it relies on executeSynced having already run initPage.
		refreshFields();
		settingsManager.showSettingPage(page);
	}

	@Override
	public void onFinishEvent() {
		if (currentProvider.isValid()) {
			log.debug("Complete OfdProviderSettingsScenario with {}", currentProvider);
			completeScenario(currentProvider);
		} else {
			log.debug("Try to set incorrect provider {}", currentProvider);
			alertProviderNotValid(currentProvider.getInvalidFields());
		}
	}

	private void alertProviderNotValid(List<String> invalidFields) {
		// Invalid field names are joined one per line, so the list [host, port] becomes the
		// description "host\nport".
		String dialogDescription = String.join("\n", invalidFields);
		dialogManager.showDialog((Entity) new SimpleDialogEntity(
				new SimpleDialogInfo().setCaption(V.L("Settings.KKT.Alert.ProviderFieldsNotSet")).setDescription(dialogDescription)
		).setLeftAction(new DialogServerAction(
				new DialogActionInfo(V.L("Common.Buttons.GotIt")), (Runnable) dialogManager::closeDialog
		)));
	}

}
