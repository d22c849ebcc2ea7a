/*
 * Edits one weekday exclusion, using a time-range item and a group of one radio button per
 * DayOfWeek. onEditRange writes time edits into the exclusion as soon as they are made. The chosen
 * day is copied in only by onFinishEvent, just before the exclusion is returned as the scenario
 * result. radioMap links each radio back to its day and is rebuilt on every executeSynced, so the
 * finish and delete handlers act on the restriction that was passed in last.
 */
package ru.vallera.viki.touch.scenarios.settings.alcohol.restrictions;

import java.time.LocalTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import ru.vallera.pos.catalog.DayOfWeek;
import ru.vallera.pos.catalog.VikiCatalogService;
import ru.vallera.viki.core.scenarios.settings.alcohol.restrictions.EditAlcoholExclusionScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.entities.header.HeaderTools;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RadioSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsGroupItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.entities.settings.TimeRangeSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.VikiLang;
import ru.vallera.viki.settings.AbstractRestriction;
import ru.vallera.viki.settings.VikiSaleRestriction;

public class EditAlcoholExclusionScenarioImpl implements EditAlcoholExclusionScenario {

	/**
	 * Ordered by the DayOfWeek.sundayIsLast comparator with ties broken by ordinal; the keys come
	 * from distinct enum values, so the merge function in executeSynced is never used.
	 */
	private Map<DayOfWeek, BaseSettingsItem<?>> radioMap;

	private VikiSaleRestriction exclusion;
	private VikiCatalogService catalog;
	private SettingsGroupItem radioGroup;
	private TimeRangeSettingsItem timeRange;
	@UI
	private SettingsPlaceManager settingsManager;

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(VikiCatalogService.class, it -> catalog = it);
	}

	@Override
	public String getHeaderTitle() {
		return VikiLang.getString("Settings.SaleRestrictions.EditExclusion");
	}

	@Override
	public void executeSynced(VikiSaleRestriction restriction) {
		exclusion = restriction;

		timeRange = new TimeRangeSettingsItem(VikiLang.getString("Settings.SaleRestrictions.ExclusionTime"),
				restriction.getDescription(),
				restriction.getDialogValue(),
				this::onEditRange);

		// собираем нужные радио
		radioMap = Arrays.stream(DayOfWeek.values())
				.collect(Collectors.toMap(day -> day,
						day -> {
							// Each radio starts checked only when its day equals the exclusion's
							// current day.
							RadioSettingsItem<DayOfWeek> radio = new RadioSettingsItem<>(day.getDayName(), day, restriction.getDay() == day);
							// Days that the exclusion reports through isRestrictedDay are shown
							// disabled, so they cannot be selected.
							radio.getEnabled().set(!restriction.isRestrictedDay(day));
							return radio;
						},
						(radio, radio2) -> radio,
						() -> new TreeMap<>(DayOfWeek.sundayIsLast().thenComparing(Enum::ordinal))));

		// Also sets the matching radio through its change property; if the exclusion's day is
		// null, no entry matches and no radio is selected.
		radioMap.entrySet()
				.stream()
				.filter(e -> restriction.getDay() == e.getKey())
				.findFirst()
				.map(Map.Entry::getValue)
				.ifPresent(r -> ((RadioSettingsItem) r).onChangeProperty().set(true));

		timeRange.setDescription(restriction.getDescription());

		// The group takes radioMap.values(), so the radios appear in the map's sorted day order.
		radioGroup = new SettingsGroupItem(VikiLang.getString("Settings.SaleRestrictions.DayOfWeekGroup"), radioMap.values());
		settingsManager.showSettingPage(new SettingsPageEntity(Arrays.asList(timeRange, radioGroup)));
	}

	private void onEditRange(String result) {
		// The result must be two times separated by DELIMITER_PATTERN, the first being the start
		// and the second the end, each parsed with AbstractRestriction.formatter. A result without
		// a delimiter yields one element, so ranges[1] throws ArrayIndexOutOfBoundsException; an
		// unparsable time throws DateTimeParseException.
		String[] ranges = VikiSaleRestriction.DELIMITER_PATTERN.split(result);
		LocalTime timeFrom = LocalTime.parse(ranges[0], AbstractRestriction.formatter);
		LocalTime timeTo = LocalTime.parse(ranges[1], AbstractRestriction.formatter);

		exclusion.setTimeFrom(timeFrom);
		exclusion.setTimeTo(timeTo);

		// Redraws the item from the updated exclusion so that its dialog value and description
		// match what was just stored.
		timeRange.refreshInitText(exclusion.getDialogValue(), exclusion.getDescription());
	}

	/**
	 * Takes the first checked radio, finds its day by identity in radioMap and writes that day to
	 * the exclusion. If no radio is checked, the day is left unchanged and the exclusion is still
	 * returned.
	 */
	@Override
	public void onFinishEvent() {
		// день выбранного радио записываем в исключение
		radioGroup.getItems()
				.stream()
				.filter(item -> item instanceof RadioSettingsItem && ((RadioSettingsItem<?>) item).get())
				.findFirst()
				.flatMap(selectedItem -> radioMap.entrySet().stream().filter(dayEntry -> dayEntry.getValue() == selectedItem).findAny())
				.ifPresent(dayEntry -> exclusion.setDay(dayEntry.getKey()));

		completeScenario(exclusion);
	}

	@Override
	public void eventDeletePressed() {
		// Only an exclusion that already has a guid is removed from the catalog; either way the
		// scenario ends with no result.
		if (exclusion.getGuid() != null) {
			catalog.deleteAlcoholTimeRestriction(exclusion);
		}
		completeScenarioVoidResult();
	}

	@Override
	public List<HeaderTools> getHeaderTools() {
		// The header offers only the delete tool, which leads to eventDeletePressed.
		return Collections.singletonList(HeaderTools.DELETE);
	}
}
