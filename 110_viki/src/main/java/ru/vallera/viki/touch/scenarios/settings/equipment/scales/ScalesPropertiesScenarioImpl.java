/*
 * Shows a read-only page describing the connected scales: a weighing module group, plus
 * metrological and sensor groups when the device reports such data. init obtains the Scales bean
 * asynchronously; getHeaderTitle and executeSynced both read it, so they rely on the bean having
 * arrived.
 */
package ru.vallera.viki.touch.scenarios.settings.equipment.scales;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;

import ru.vallera.pos.scales.Scales;
import ru.vallera.pos.scales.ScalesParameters;
import ru.vallera.viki.core.scenarios.about.CommonSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.equipment.scales.ScalesPropertiesScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.SettingsGroupInfo;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsGroupItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;

/**
 * Реализация клиентского сценария "Настройки весов"
 */
public class ScalesPropertiesScenarioImpl implements ScalesPropertiesScenario, CommonSettingsScenario {

	@UI
	private SettingsPlaceManager settingsManager;
	private Scales scale;

	@Override
	public void init() {
		// The callback may run after init returns; until then scale stays null.
		VikiBundleManager.getBeanWhenAvailable(Scales.class, (it) -> {
			scale = it;
		});
	}

	@Override
	public String getHeaderTitle() {
		String caption = V.L("Settings.Scales.AdditionalInfo");
		// With no current provider the title is just the caption; otherwise it reads provider
		// name, an em dash, then the caption.
		return Optional.ofNullable(scale.getCurrentProvider())
				.map(p -> p.getReadableName() + " \u2014 " + caption)
				.orElse(caption);
	}

	@Override
	public void executeSynced(ScalesParameters scalesParameters) {
		// A null argument ends the scenario at once without showing a page.
		if (scalesParameters == null) {
			completeScenarioVoidResult();
			return;
		}
		// Empty when the plugin reports no version, otherwise a line break, the label, a
		// non-breaking space and the comparable version string, appended into the module
		// description.
		String pluginVersion = Optional.ofNullable(scale.getPluginVersion()).map(p -> "\nВерсия:\u00a0" + p.toComparableString()).orElse("");
		ArrayList<BaseSettingsItem> items = new ArrayList<>();
		items.add(
				new SettingsGroupItem(V.L("Settings.Scales.WeightModule"),
						new BaseSettingsItem(scalesParameters.getScalesName(), V.L("Settings.Scales.WeightModule.Data", scalesParameters.getScalesId(), pluginVersion))));
		// The metrological limits, alignment code and sensor version groups appear only when the
		// parameters report such data.
		if (scalesParameters.hasMetrologicData()) {
			items.addAll(Arrays.asList(
					new SettingsGroupItem(V.L("Settings.Scales.MetrologicData"),
							new BaseSettingsItem(V.L("Settings.Scales.MetrologicData.Max"), scalesParameters.getMaxWeight()),
							new BaseSettingsItem(V.L("Settings.Scales.MetrologicData.Min"), scalesParameters.getMinWeight()),
							new BaseSettingsItem(V.L("Settings.Scales.MetrologicData.E"), scalesParameters.getDiscreteness()),
							new BaseSettingsItem(V.L("Settings.Scales.MetrologicData.T"), scalesParameters.getMaxTareWeight()),
							new BaseSettingsItem(V.L("Settings.Scales.MetrologicData.Fix"), scalesParameters.isFixWeight() ? V.L("Settings.Scales.MetrologicData.Fix.True")
									: V.L("Settings.Scales.MetrologicData.Fix.False")),
							new BaseSettingsItem(V.L("Settings.Scales.MetrologicData.AlignmentCode"), scalesParameters.getAlignmentCode())),
					new SettingsGroupItem(V.L("Settings.Scales.WeightSensor"),
							new BaseSettingsItem(V.L("Settings.Scales.WeightSensor.Version"), V.L("Settings.Scales.WeightSensor.Version.Data", scalesParameters.getVersion(), scalesParameters.getVersionCrc())))
			));
		}

		// All groups are nested inside one outer group with default info.
		settingsManager.showSettingPage(new SettingsPageEntity(new SettingsGroupItem(new SettingsGroupInfo(), items)));
	}
}
