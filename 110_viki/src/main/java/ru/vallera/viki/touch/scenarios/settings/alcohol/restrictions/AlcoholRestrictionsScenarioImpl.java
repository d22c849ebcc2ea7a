/*
 * Builds the top-level sale-restrictions settings page. It has a toggle that switches time
 * restrictions on or off and three entries that open the base allowed-time, weekday-exclusion and
 * date-restriction sub-scenarios. All three entries take their summary text from one list fetched
 * from the catalog, split by restriction class and by RestrictionType. init has to run first,
 * because it obtains the catalog bean and the AlcoholSettings instance that showSettings reads.
 * onResume rebuilds the whole page so the summaries reflect edits made in the sub-scenarios.
 */
package ru.vallera.viki.touch.scenarios.settings.alcohol.restrictions;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import ru.vallera.pos.catalog.VikiCatalogService;
import ru.vallera.pos.catalog.limits.RestrictionType;
import ru.vallera.pos.settings.AlcoholSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.about.CommonSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.alcohol.restrictions.AlcoholRestrictionsScenario;
import ru.vallera.viki.core.scenarios.settings.alcohol.restrictions.AlcoholTimeRestrictionScenario;
import ru.vallera.viki.core.scenarios.settings.alcohol.restrictions.ExclusionsScenario;
import ru.vallera.viki.core.scenarios.settings.alcohol.restrictions.RestrictionsScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.entities.settings.ToggleSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.settings.AbstractRestriction;
import ru.vallera.viki.settings.BaseAlcoholRestriction;
import ru.vallera.viki.settings.VikiSaleRestriction;

public class AlcoholRestrictionsScenarioImpl implements AlcoholRestrictionsScenario, CommonSettingsScenario {

	/**
	 * Assigned by the callback registered in init; showSettings calls it directly, so the page can
	 * only be built after that callback has run.
	 */
	private VikiCatalogService catalog;
	private AlcoholSettings settings;
	@UI
	private SettingsPlaceManager settingsManager;

	@Use
	private ExclusionsScenario exclusionsScenario;
	@Use
	private RestrictionsScenario restrictionsScenario;
	@Use
	private AlcoholTimeRestrictionScenario baseRestrictionsScenario;

	@Override
	public String getHeaderTitle() {
		return V.L("Settings.SaleRestrictions");
	}

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(VikiCatalogService.class, it -> catalog = it);
		settings = SettingsManager.getSettings(AlcoholSettings.class);
	}

	@Override
	public void executeSynced() {
		showSettings();
	}

	private void showSettings() {
		// The toggle starts from the stored flag, and every change is written straight back
		// through onUse.
		ToggleSettingsItem use = new ToggleSettingsItem(V.L("Settings.SaleRestrictions.Use"), this::onUse, settings.isTimeRestrictionEnabled());

		// сами запреты
		List<AbstractRestriction> all = catalog.getAlcoholTimeRestrictions();
		// The base summary keeps only BaseAlcoholRestriction entries and puts one description on
		// each line; with no such entries the description is an empty string.
		RunnableSettingsItem baseRestrictions = new RunnableSettingsItem(V.L("Settings.SaleRestrictions.ExclusionTime"), all.stream()
				.filter(BaseAlcoholRestriction.class::isInstance)
				.map(BaseAlcoholRestriction.class::cast)
				.map(AbstractRestriction::getDescription)
				.collect(Collectors.joining("\n")),
				baseRestrictionsScenario::run);
		// запреты продажи
		RunnableSettingsItem exclusions = new RunnableSettingsItem(V.L("Settings.SaleRestrictions.WeekDaysExclusions"), exclusionsScenario::run);
		// Exclusions are the VikiSaleRestriction entries of type EXCLUSION, sorted by their
		// natural order; title and description are joined with a non-breaking space so that a pair
		// is not split across lines.
		exclusions.setDescription(all.stream()
				.filter(VikiSaleRestriction.class::isInstance)
				.filter(r -> r.getType() == RestrictionType.EXCLUSION)
				.sorted()
				.map(r -> r.getTitle() + "\u00a0" + r.getDescription())
				.collect(Collectors.joining("\n")));
		// ограничения
		RunnableSettingsItem restrictions = new RunnableSettingsItem(V.L("Settings.SaleRestrictions.DateRestrictions"), restrictionsScenario::run);
		// Same selection and format as the exclusions summary, but for entries of type
		// RESTRICTION.
		restrictions.setDescription(all.stream()
				.filter(VikiSaleRestriction.class::isInstance)
				.filter(r -> r.getType() == RestrictionType.RESTRICTION)
				.sorted()
				.map(r -> r.getTitle() + "\u00a0" + r.getDescription())
				.collect(Collectors.joining("\n")));

		// скрываем элементы
		baseRestrictions.visibleProperty().bind(use.onChangeProperty());
		exclusions.visibleProperty().bind(use.onChangeProperty());
		restrictions.visibleProperty().bind(use.onChangeProperty());

		// Insertion order is display order, so the toggle stays above the entries it controls.
		List<BaseSettingsItem> items = new ArrayList<>();
		items.add(use);
		items.add(baseRestrictions);
		items.add(exclusions);
		items.add(restrictions);

		settingsManager.showSettingPage(new SettingsPageEntity(items));
	}

	/**
	 * Only persists the flag; the visibility bindings in showSettings react to the same change on
	 * their own.
	 */
	private void onUse(Boolean newValue) {
		settings.setTimeRestrictionEnabled(newValue);
	}

	@Override
	public void onResume() {
		// The page is rebuilt from the catalog before the header is refreshed, so the summaries
		// include whatever the sub-scenarios changed.
		showSettings();
		updateHead();
	}
}
