/*
 * Lists the alcohol sale restrictions of type RESTRICTION as a settings page, where each item
 * opens the edit scenario for that rule and a floating add button starts a new one. Whatever the
 * edit scenario returns is saved through the catalog, and the page is then rebuilt from the
 * catalog so it shows the saved state. The catalog service is set by a callback registered in
 * init, so it must have arrived before executeSynced runs.
 */
package ru.vallera.viki.touch.scenarios.settings.alcohol.restrictions;

import java.util.List;
import java.util.stream.Collectors;

import ru.vallera.pos.catalog.VikiCatalogService;
import ru.vallera.pos.catalog.limits.RestrictionType;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.settings.alcohol.restrictions.EditAlcoholRestrictionScenario;
import ru.vallera.viki.core.scenarios.settings.alcohol.restrictions.RestrictionsScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.ButtonSkin;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.DialogImage;
import ru.vallera.viki.gwt.core.client.dto.ExtendedIconType;
import ru.vallera.viki.gwt.core.client.dto.SettingsPageInfo;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.settings.AbstractRestriction;
import ru.vallera.viki.settings.VikiSaleRestriction;

public class RestrictionsScenarioImpl implements RestrictionsScenario {
	
	/**
	 * Assigned by the bean callback in init and null until then.
	 */
	private VikiCatalogService catalog;
	@UI private SettingsPlaceManager settingsManager;
	@Use private EditAlcoholRestrictionScenario editRestriction;

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(VikiCatalogService.class, it -> catalog = it);
	}

	@Override
	public String getHeaderTitle() {
		return V.L("Settings.SaleRestrictions.DateRestrictions");
	}

	@Override
	public void executeSynced() {
		showPage();
	}

	private void showPage() {
		List<AbstractRestriction> all = catalog.getAlcoholTimeRestrictions();
		// Keeps only VikiSaleRestriction entries of type RESTRICTION, in natural order, so they
		// must be Comparable; each item's runnable captures its restriction for editing.
		List<BaseSettingsItem> items = all.stream().filter(r -> (r instanceof VikiSaleRestriction) && r.getType() == RestrictionType.RESTRICTION)
				.sorted()
				.map(restriction -> new RunnableSettingsItem(restriction.getTitle(), restriction.getDescription(), () -> onChange((VikiSaleRestriction)restriction)))
				.collect(Collectors.toList());
		// The add-rule text with the plus glyph and the hint image appear only when no rules
		// exist; otherwise both are null.
		SettingsPageEntity settingsPage = new SettingsPageEntity(new SettingsPageInfo(items.isEmpty() ? V.L("Settings.SaleRestrictions.AddRestriction", ExtendedIconType.PLUS_CIRCLE.getChar()) : null)
				.setAdditionalStyle("-tare")
				.setHintImage(items.isEmpty() ? DialogImage.ALCO_RESTRICTION : null), items);
		// Unlike the exclusions page, the add button here has no count limit.
		settingsPage.setFabAction(new DialogServerAction(new DialogActionInfo().setSkin(ButtonSkin.getAddSkin()), this::onCreate)); // add rule
		settingsManager.showSettingPage(settingsPage);
	}

	/**
	 * A cancelled edit (empty Optional) saves nothing, but the page is redrawn either way.
	 */
	private void onChange(VikiSaleRestriction restriction) {
		editRestriction.runWith(restriction).ifPresent(catalog::createOrUpdateAlcoholTimeRestriction);
		showPage();
	}

	private void onCreate() {
		// A null restriction is passed to the edit scenario when a new rule is created.
		editRestriction.runWith(null).ifPresent(catalog::createOrUpdateAlcoholTimeRestriction);
		showPage();
	}

}
