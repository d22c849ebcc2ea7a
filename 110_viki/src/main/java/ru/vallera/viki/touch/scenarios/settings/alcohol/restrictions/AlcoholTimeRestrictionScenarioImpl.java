/*
 * Lists the base allowed-time restrictions from the catalog as a settings page, with one entry per
 * BaseAlcoholRestriction, and hands all editing to EditAlcoholTimeLimitScenario. Tapping an entry
 * passes that restriction to the editor through runWith. The add button calls run instead, so the
 * editor has no existing restriction to start from. onResume rebuilds the list after the editor
 * returns, because the editor writes its changes to the catalog.
 */
package ru.vallera.viki.touch.scenarios.settings.alcohol.restrictions;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import ru.vallera.pos.catalog.VikiCatalogService;
import ru.vallera.pos.check.BigDecimalConverter;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.settings.alcohol.restrictions.AlcoholTimeRestrictionScenario;
import ru.vallera.viki.core.scenarios.settings.alcohol.restrictions.EditAlcoholTimeLimitScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.ButtonSkin;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.settings.BaseAlcoholRestriction;

public class AlcoholTimeRestrictionScenarioImpl implements AlcoholTimeRestrictionScenario {

	private VikiCatalogService catalog;
	@UI
	private SettingsPlaceManager settingsManager;
	@Use
	private EditAlcoholTimeLimitScenario upsertScenario;

	@Override
	public String getHeaderTitle() {
		return V.L("Settings.SaleRestrictions.AllowedTime");
	}

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(VikiCatalogService.class, it -> catalog = it);
	}

	@Override
	public void executeSynced() {
		showPage();
	}

	private void showPage() {
		// The title fills the localized template with the restriction's time range. The subtitle
		// is empty when the alcohol percent is zero or less; a positive percent gives a leading
		// space followed by the localized text containing the formatted value.
		List<BaseSettingsItem> baseItems = catalog.getAlcoholTimeRestrictions().stream()
				.filter(BaseAlcoholRestriction.class::isInstance)
				.map(BaseAlcoholRestriction.class::cast)
				.map(restriction -> new RunnableSettingsItem(
						String.format(V.L("Settings.SaleRestrictions.Allowed"), restriction.getDiapason()),
						restriction.getAlcoholPercent().compareTo(BigDecimal.ZERO) > 0 ?
								" " + V.L("Settings.SaleRestrictions.AlcoholContent.WithPercent", BigDecimalConverter.toString(restriction.getAlcoholPercent())) :
								"",
						() -> upsertScenario.runWith(restriction)))
				.collect(Collectors.toList());

		// Entries keep the order in which the catalog returned the restrictions.
		SettingsPageEntity page = new SettingsPageEntity(baseItems);

		// The floating add action uses run rather than runWith, so the editor receives no
		// restriction to edit.
		page.setFabAction(new DialogServerAction(new DialogActionInfo()
				.setSkin(ButtonSkin.getAddSkin()), upsertScenario::run));
		settingsManager.showSettingPage(page);
	}

	@Override
	public void onResume() {
		// The header is refreshed, then the page is rebuilt from the catalog so that saved or
		// deleted restrictions show up.
		updateHead();
		showPage();
	}
}
