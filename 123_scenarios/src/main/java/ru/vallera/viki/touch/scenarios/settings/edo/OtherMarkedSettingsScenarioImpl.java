/*
 * Shows the settings page for other marked goods: a request-excise toggle, three options that
 * appear only while that toggle is on, and a link for the default veterinary document type. Every
 * toggle writes straight into EdoSettings through its setter. The page is built from current
 * values on each executeSynced call. The veterinary link opens a select dialog through
 * SelectValueScenario, saves the choice and updates the link's text in place.
 */
package ru.vallera.viki.touch.scenarios.settings.edo;

import java.util.Arrays;
import java.util.stream.Collectors;

import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.edo.EdoSettings;
import ru.vallera.viki.core.annotations.ForbiddenStates;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.base.ForbiddenState;
import ru.vallera.viki.core.scenarios.common.SelectValueParams;
import ru.vallera.viki.core.scenarios.common.SelectValueScenario;
import ru.vallera.viki.core.scenarios.settings.edo.OtherMarkedSettingsScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.entities.settings.ToggleSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.product.VeterinaryDocumentType;

@ForbiddenStates(ForbiddenState.MARKED_UNSUPPORTED)
public class OtherMarkedSettingsScenarioImpl implements OtherMarkedSettingsScenario {

	private EdoSettings edoSettings;
	private FiscalPrinter fp;

	@UI private SettingsPlaceManager settingsManager;

	@Use private SelectValueScenario selectValueScenario;

	@Override
	public String getHeaderTitle() {
		return V.L("Settings.OtherMarked.Sale");
	}

	@Override
	public void init() {
		edoSettings = SettingsManager.getSettings(EdoSettings.class);
		// fp is set by a callback, and executeSynced reads its info, so the bean has to be
		// available before the page is shown.
		VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, it -> this.fp = it);
	}

	@Override
	public void executeSynced() {
		ToggleSettingsItem requestExcise = new ToggleSettingsItem(
				V.L("Settings.MarkedGoods.RequestExcise"),
				edoSettings::setUseOtherRegistration, edoSettings.isUseOtherRegistration()
		);
		FiscalPrinterInfo fpInfo = fp.getInfo();
		// When both flags hold, the toggle is disabled and shows why, but it still displays the
		// stored value.
		if (fpInfo.useFfd12() && fpInfo.notUseMarked()) {
			requestExcise.setEnabled(false).setDescription(V.L("Settings.MarkedGoods.NotUseMarkedRestriction"));
		}

		BaseSettingsItem<?> allowPartialSale = new ToggleSettingsItem(
				V.L("Settings.MarkedGoods.PartialSale"),
				edoSettings::setAllowPartialSaleOther, edoSettings.isAllowPartialSaleOther()
		);
		// This item and the next two are bound to the request-excise toggle, so they hide and show
		// live as it changes.
		allowPartialSale.visibleProperty().bind(requestExcise.onChangeProperty());

		BaseSettingsItem<?> skipFoundProductByExcise = new ToggleSettingsItem(
				V.L("Settings.MarkedGoods.SkipFoundProductByExcise"),
				edoSettings::setSkipFoundOtherProductByExcise, edoSettings.isSkipFoundOtherProductByExcise()
		);
		skipFoundProductByExcise.visibleProperty().bind(requestExcise.onChangeProperty());

		ToggleSettingsItem skipScanMarkCode = new ToggleSettingsItem(
				V.L("Settings.MarkedGoods.CanSkipScanMarkCode"),
				this.edoSettings::setCanSkipMarkCodeScanOther, this.edoSettings.isCanSkipMarkCodeScanOther()
		);
		skipScanMarkCode.visibleProperty().bind(requestExcise.onChangeProperty());

		RunnableSettingsItem veterinaryDocumentType = new RunnableSettingsItem(
				V.L("Settings.MarkedGoods.Veterinary.DefaultDocumentType"),
				edoSettings.getDefaultVeterinaryDocumentType().getDescription());
		// The action is attached after construction because the lambda needs the item itself to
		// update its description.
		veterinaryDocumentType.setOnAction(() -> changeVeterinaryDocumentType(veterinaryDocumentType));

		settingsManager.showSettingPage(new SettingsPageEntity(
				requestExcise,
				allowPartialSale,
				skipFoundProductByExcise,
				skipScanMarkCode,
				veterinaryDocumentType
		));
	}

	/**
	 * Offers every VeterinaryDocumentType value, labelled by its description, with the current
	 * default preselected. The choice is shown in a select-box dialog.
	 */
	private void changeVeterinaryDocumentType(RunnableSettingsItem item) {
		selectValueScenario.runWith(new SelectValueParams(V.L("Settings.MarkedGoods.Veterinary.DefaultDocumentType"),
				Arrays.stream(VeterinaryDocumentType.values()).collect(Collectors.toList()),
				k -> ((VeterinaryDocumentType)k).getDescription())
				.setSelected(edoSettings.getDefaultVeterinaryDocumentType())
				.setDialogType(SelectValueParams.DialogType.SELECT_BOX))

				.map(e -> (VeterinaryDocumentType)e)
				.ifPresent(type -> {
					// This runs only when a value was chosen; an empty result leaves both the
					// setting and the link text unchanged.
					edoSettings.setDefaultVeterinaryDocumentType(type);
					item.setDescription(type.getDescription());
				});
	}
}
