/*
 * Lists the alcohol sale restrictions of type EXCLUSION as a settings page and saves whatever the
 * edit scenario returns to the catalog. The catalog service arrives through a callback registered
 * in init, so executeSynced assumes that callback has already set it. Each edit or creation goes
 * through onCreate, which saves the result and then calls showPage again, so the list is always
 * rebuilt from the catalog after a change. New exclusions are built from the base restriction
 * found in the catalog list, or from an empty base if there is none.
 */
package ru.vallera.viki.touch.scenarios.settings.alcohol.restrictions;

import java.util.List;
import java.util.stream.Collectors;

import ru.vallera.pos.catalog.VikiCatalogService;
import ru.vallera.pos.catalog.limits.AlcoholLimitEntity;
import ru.vallera.pos.catalog.limits.RestrictionType;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.settings.alcohol.restrictions.EditAlcoholExclusionScenario;
import ru.vallera.viki.core.scenarios.settings.alcohol.restrictions.ExclusionsScenario;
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
import ru.vallera.viki.settings.BaseAlcoholRestriction;
import ru.vallera.viki.settings.VikiSaleRestriction;

public class ExclusionsScenarioImpl implements ExclusionsScenario {
	
	/**
	 * Set by the bean callback in init rather than injected, and null until that callback runs.
	 */
	private VikiCatalogService catalog;
	@UI private SettingsPlaceManager settingsManager;
	@Use private EditAlcoholExclusionScenario editRestriction;

	@Override
	public void init() {
		// The lambda assigns the field once the service bean becomes available, so it may not be
		// set right after init returns.
		VikiBundleManager.getBeanWhenAvailable(VikiCatalogService.class, it -> catalog = it);
	}

	@Override
	public String getHeaderTitle() {
		return V.L("Settings.SaleRestrictions.WeekDaysExclusions");
	}

	@Override
	public void executeSynced() {
		showPage();
	}

	private void showPage() {
		List<AbstractRestriction> all = catalog.getAlcoholTimeRestrictions();
		// Any BaseAlcoholRestriction will do; if the list holds none, a new one wrapping an empty
		// AlcoholLimitEntity is used, so the add action always has a base to copy.
		BaseAlcoholRestriction base = (BaseAlcoholRestriction) all.stream()
				.filter(r -> r instanceof BaseAlcoholRestriction)
				.findAny()
				.orElse(new BaseAlcoholRestriction(new AlcoholLimitEntity()));
		// Only VikiSaleRestriction entries of type EXCLUSION are listed; sorted() uses natural
		// ordering, so these restrictions must be Comparable or the stream throws
		// ClassCastException. Each item's runnable captures its own restriction for editing.
		List<BaseSettingsItem> items = all.stream()
				.filter(r -> (r instanceof VikiSaleRestriction) && r.getType() == RestrictionType.EXCLUSION)
				.sorted()
				.map(restriction -> new RunnableSettingsItem(restriction.getTitle(), restriction.getDescription(), () -> onCreate((VikiSaleRestriction)restriction)))
				.collect(Collectors.toList());
		// With an empty list the page shows the add-exclusion text with the plus icon glyph and
		// the hint image; once any exclusion exists, both are null.
		SettingsPageEntity settingsPageEntity = new SettingsPageEntity(new SettingsPageInfo(items.isEmpty() ? V.L("Settings.SaleRestrictions.AddExclusion", ExtendedIconType.PLUS_CIRCLE.getChar()) : null)
				.setAdditionalStyle("-tare")
				.setHintImage(items.isEmpty() ? DialogImage.ALCO_RESTRICTION : null), items);
		// The floating add button is offered only while fewer than seven exclusions exist: with
		// six it is shown, with seven it is hidden.
		if (items.size() < 7) {
			settingsPageEntity.setFabAction(new DialogServerAction(new DialogActionInfo().setSkin(ButtonSkin.getAddSkin())
					, () -> onCreate(new VikiSaleRestriction(base)))); // add exclusion
		}
		settingsManager.showSettingPage(settingsPageEntity);
	}

	/**
	 * Serves both editing an existing exclusion and creating a new one from the base; if the edit
	 * yields an empty Optional nothing is saved, but the page is still rebuilt.
	 */
	private void onCreate(VikiSaleRestriction restriction) {
		editRestriction.runWith(restriction).ifPresent(catalog::createOrUpdateAlcoholTimeRestriction);
		showPage();
	}

}
