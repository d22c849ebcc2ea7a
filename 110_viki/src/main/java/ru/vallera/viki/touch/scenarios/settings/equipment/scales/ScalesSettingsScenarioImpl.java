/*
 * Shows the scales settings page: a toggle for using the scales, plus provider, properties and
 * tare items whose visibility is bound to that toggle. Turning the toggle on runs the select-scale
 * scenario; turning it off disables the scales. Either way the toggle is then set to what
 * scale.isEnabled() reports. The page is kept in a field and shown again in onResume.
 */
package ru.vallera.viki.touch.scenarios.settings.equipment.scales;

import java.util.Optional;

import ru.vallera.pos.scales.Scales;
import ru.vallera.pos.scales.ScalesParameters;
import ru.vallera.pos.scales.ScalesPlugin;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.about.CommonSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.equipment.scales.ScalesPropertiesScenario;
import ru.vallera.viki.core.scenarios.settings.equipment.scales.ScalesSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.equipment.scales.ScalesTareScenario;
import ru.vallera.viki.core.scenarios.settings.equipment.scales.SelectScaleScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsSettings;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.entities.settings.ToggleSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;

/**
 * Страница настроек весов: использование весов, выбор модуля, сведения о весах и тара.
 */
public class ScalesSettingsScenarioImpl implements ScalesSettingsScenario, CommonSettingsScenario {

	@UI
	private SettingsPlaceManager settingsManager;
	@UI
	private DialogManager dialogManager;
	@Use
	private SelectScaleScenario selectScaleScenario;
	@Use
	private ScalesPropertiesScenario scalesPropertiesScenario;
	@Use
	private ScalesTareScenario scalesTareScenario;

	/**
	 * Delivered by init's callback; every action on the page works on this one Scales bean.
	 */
	private Scales scale;
	private ToggleSettingsItem useScales;
	private RunnableSettingsItem provider;
	/**
	 * Kept so onResume shows the same items, with their current values, instead of building a new
	 * page.
	 */
	private SettingsPageEntity page;

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(Scales.class, it -> scale = it);
	}

	@Override
	public String getHeaderTitle() {
		return V.L("Settings.Scales");
	}

	@Override
	public void executeSynced() {
		useScales = new ToggleSettingsItem(V.L("Settings.Scales.Use"), this::onUseScales, scale.isEnabled());
		provider = new RunnableSettingsItem(V.L("Settings.Scales.Select"), getProviderName(), this::selectScale);
		RunnableSettingsItem properties = new RunnableSettingsItem(V.L("Settings.Scales.AdditionalInfo"), this::showProperties);
		RunnableSettingsItem tare = new RunnableSettingsItem(V.L("Settings.Scales.Tare"), scalesTareScenario::run);
		// The three items take their visibility from the toggle's change property, so they follow
		// the toggle.
		provider.visibleProperty().bind(useScales.onChangeProperty());
		properties.visibleProperty().bind(useScales.onChangeProperty());
		tare.visibleProperty().bind(useScales.onChangeProperty());
		settingsManager.showSettingPage(page = new SettingsPageEntity(useScales, provider, properties, tare));
	}

	private String getProviderName() {
		// Gives null when no provider is current, and the provider item then has no description.
		return Optional.ofNullable(scale.getCurrentProvider()).map(ScalesPlugin::getReadableName).orElse(null);
	}

	private void onUseScales(boolean use) {
		if (use) {
			selectScale();
		} else {
			try {
				scale.setEnabled(false);
			} catch (Exception e) {
				dialogManager.showDialog(DialogsSettings.getErrorScales(V.L("Settings.Scales.ErrorSearch"), e.getMessage(), dialogManager::closeDialog));
			}
			// Read again after the attempt, so if disabling failed and the scales still report
			// enabled, the toggle goes back to on.
			useScales.set(scale.isEnabled());
		}
	}

	/**
	 * The select scenario enables the scales and switches the provider; cancel or failure leaves
	 * the scales as the scenario reports them.
	 */
	private void selectScale() {
		selectScaleScenario.runWith(scale.getCurrentProvider());
		// The toggle and the provider description are both refreshed from the scales after the
		// select scenario returns, whatever it decided.
		useScales.set(scale.isEnabled());
		provider.setDescription(getProviderName());
	}

	private void showProperties() {
		ScalesParameters parameters;
		try {
			// On failure the error dialog is shown and the properties scenario is not run.
			dialogManager.showSpinner(V.L("Common.WaitPlease"));
			parameters = scale.getParameters();
			dialogManager.hideSpinner();
		} catch (Exception e) {
			dialogManager.showDialog(DialogsSettings.getErrorScales(V.L("Settings.Scales.ErrorSearch"), e.getMessage(), dialogManager::closeDialog));
			return;
		}
		scalesPropertiesScenario.runWith(parameters);
	}

	@Override
	public void onResume() {
		updateHead();
		settingsManager.showSettingPage(page);
	}
}
