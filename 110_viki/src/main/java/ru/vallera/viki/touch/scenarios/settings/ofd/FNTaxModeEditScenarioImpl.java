/*
 * Shows a tax-mode picker and completes with the untouched input set on Cancel or an edited copy
 * on Save. When the printer's FFD version reports FFD_v1_0 as supported, items are checkboxes
 * allowing several modes. Otherwise they are radio items, and each pick replaces the whole
 * selection. selected and confirmAction are fields because item callbacks change the one and
 * toggle the other while the dialog is open.
 */
package ru.vallera.viki.touch.scenarios.settings.ofd;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import ru.vallera.pos.fiscalprinter.FFDVersion;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.core.scenarios.settings.ofd.FNTaxModeEditScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.SelectBoxInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.VikiProperty;
import ru.vallera.viki.gwt.entities.dialog.selectbox.SelectBoxEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.settings.CheckboxSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RadioSettingsItem;
import ru.vallera.viki.gwt.entities.settings.ToggleSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.cynelin.utils.formatters.Pattern;

public class FNTaxModeEditScenarioImpl implements FNTaxModeEditScenario {

	private Set<TaxMode> oldValue;
	private Set<TaxMode> selected;

	@UI private DialogManager dialogManager;

	private DialogServerAction confirmAction;

	private FiscalPrinter fp;
	private CashSettings cashSettings;

	@Override
	public void init() {
		cashSettings = SettingsManager.getSettings(CashSettings.class);
		VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, it -> fp = it);
	}

	@Override
	public void executeSynced(Set<TaxMode> param) {
		// Cancel returns this original reference and Save returns the copy, so the caller's set is
		// not modified here.
		oldValue = param;
		selected = new HashSet<>(param);

		var closeAction = new DialogServerAction(
				new DialogActionInfo(V.L("Common.Buttons.Cancel")), (Runnable) () -> completeScenario(oldValue));
		// Kept in a field so item callbacks can switch Save off whenever the selection becomes
		// empty.
		confirmAction = new DialogServerAction(
				new DialogActionInfo(V.L("Common.Buttons.Save")), (Runnable) () -> completeScenario(selected));
		SelectBoxEntity<ToggleSettingsItem> content = new SelectBoxEntity<>(getItems(), new SelectBoxInfo(V.L("Settings.KKT.TaxModes")),
				V.L("Common.Buttons.Save"))
				.setCloseAction(closeAction)
				.setConfirmAction(confirmAction);
		dialogManager.showSelectBox(content);
	}

	private List<ToggleSettingsItem> getItems() {
		return TaxMode.getAllModes().map(this::makeItem).collect(Collectors.toList());
	}

	private ToggleSettingsItem makeItem(TaxMode taxMode) {

		if (fp.getInfo().getFfdVersion().isSupported(FFDVersion.FFD_v1_0)) {
			CheckboxSettingsItem checkboxItem = new CheckboxSettingsItem(taxMode.getLabel(), newValue -> {
				if (newValue) {
					selected.add(taxMode);
				} else {
					selected.remove(taxMode);
				}
				// Save stays enabled only while at least one mode is checked; unchecking the last
				// one disables it.
				confirmAction.enabledProperty().set(!selected.isEmpty());
			}, selected.contains(taxMode));


			// Unless skipENVDCheck is set, the ENVD checkbox gets an expiry-date note and follows
			// its own change property for enabled state. It is visible only when ENVD was already
			// selected on entry.
			if (taxMode == TaxMode.ENVD && !cashSettings.isSkipENVDCheck()) {
				checkboxItem.setDescription(V.L("Shifts.Reregistration.ENVDInformation",
						cashSettings.getEnvdExpiredDate().format(Pattern.D_MMMM_YYYY.formatter())));
				checkboxItem.getEnabled().bind((VikiProperty) checkboxItem.onChangeProperty());
				checkboxItem.setVisible(selected.contains(TaxMode.ENVD));
			}
			return checkboxItem;
		} else {
			// Clearing first means the set holds exactly one mode after any radio pick.
			RadioSettingsItem<TaxMode> radioItem = new RadioSettingsItem<>(taxMode.getLabel(), "", taxMode, newValue -> {
				selected.clear();
				selected.add(newValue);
				confirmAction.enabledProperty().set(!selected.isEmpty());
			}, selected.contains(taxMode));
			// Unlike the checkbox branch, the ENVD handling here ignores skipENVDCheck.
			if (taxMode == TaxMode.ENVD) {
				radioItem.setDescription(V.L("Shifts.Reregistration.ENVDInformation",
						cashSettings.getEnvdExpiredDate().format(Pattern.D_MMMM_YYYY.formatter())));
				radioItem.getEnabled().bind((VikiProperty) radioItem.onChangeProperty());
				radioItem.setVisible(selected.contains(TaxMode.ENVD));
			}
			return radioItem;
		}
	}
}
