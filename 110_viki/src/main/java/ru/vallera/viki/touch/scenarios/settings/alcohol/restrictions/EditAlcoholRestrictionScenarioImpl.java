/*
 * Shows a card dialog that creates or edits a date-specific sale restriction from a date, a time
 * range and an alcohol-content value. A null argument starts a new VikiSaleRestriction and leaves
 * out the delete action. Save validates the card, copies the inputs into the restriction and
 * returns it as the scenario result without writing it to the catalog here. Delete removes the
 * restriction from the catalog directly, but only if it has a guid.
 */
package ru.vallera.viki.touch.scenarios.settings.alcohol.restrictions;

import java.time.LocalDate;
import java.time.LocalTime;

import ru.vallera.pos.catalog.VikiCatalogService;
import ru.vallera.pos.check.BigDecimalConverter;
import ru.vallera.viki.core.scenarios.settings.alcohol.restrictions.EditAlcoholRestrictionScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.CardDialogInfo;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.dialog.card.CardDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.card.CardInput;
import ru.vallera.viki.gwt.entities.dialog.card.CardValidator;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.keyboard.KeyboardFactory;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.settings.AbstractRestriction;
import ru.vallera.viki.settings.VikiSaleRestriction;
import ru.cynelin.utils.formatters.Pattern;

public class EditAlcoholRestrictionScenarioImpl implements EditAlcoholRestrictionScenario {

	private VikiCatalogService catalog;
	@UI
	private DialogManager dialogManager;
	private VikiSaleRestriction restriction;
	// диалог
	private CardDialogEntity dialog;
	private CardInput date;
	private CardInput timeRange;
	private CardInput alcoholContent;

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(VikiCatalogService.class, it -> catalog = it);
	}

	@Override
	public void executeSynced(VikiSaleRestriction restriction) {
		// isNew only decides whether the left-hand delete action is offered.
		boolean isNew = false;
		if (restriction == null) {
			isNew = true;
			restriction = new VikiSaleRestriction();
		}
		this.restriction = restriction;

		// The date input is marked required, so an empty date stops save at validation.
		date = new CardInput(V.L("Settings.SaleRestrictions.RestrictionDate"), KeyboardFactory.dateKeyboard())
				.required();

		// A restriction without dateFrom leaves the date field blank; otherwise it is prefilled
		// with the same dotted day-month-year pattern that save parses, so an untouched value
		// reads back unchanged.
		if (restriction.getDateFrom() != null) {
			date.init(restriction.getDateFrom().format(Pattern.DDMMYYYY_dots.formatter()));
		}

		timeRange = new CardInput(V.L("Settings.SaleRestrictions.RestrictionTime"), KeyboardFactory.timeRangeKeyboard())
				.required()
				.init(restriction.getDialogRestrictionValue());

		// Prefilled from the restriction's percent and shown with a percent suffix; unlike the
		// date and time inputs it is not marked required.
		alcoholContent = new CardInput("Содержание спирта более", KeyboardFactory.doubleKeyboard(40.0, 2))
				.init(BigDecimalConverter.toString(restriction.getAlcoholPercent()))
				.setSuffix(" %");

		dialog = new CardDialogEntity(new CardDialogInfo()
				.setHeader(V.L("Settings.SaleRestrictions.EditRestriction")));
		// Closing ends the scenario with no result; a new restriction gets a null left action, so
		// it cannot be deleted.
		dialogManager.showDialog(dialog
				.setCloseAction(new DialogServerAction(this::completeScenarioVoidResult))
				.setLeftAction(isNew ? null : new DialogServerAction(this::delete, V.L("Common.Buttons.Delete")))
				.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Save"))
						.setSkin(UISkins.BUTTON_BLUE), this::save, false))
				.addItems(date, timeRange, alcoholContent));
	}

	private void delete() {
		// A restriction without a guid has no catalog entry to delete, so only the scenario is
		// ended.
		if (restriction.getGuid() != null) {
			catalog.deleteAlcoholTimeRestriction(restriction);
		}
		completeScenarioVoidResult();
	}

	public void save() {
		// When validation fails nothing is written to the restriction and the scenario is not
		// completed.
		if (CardValidator.valid(dialog)) {
			LocalDate date = LocalDate.parse(this.date.getResult(), Pattern
					.DDMMYYYY_dots.formatter());
			String[] ranges = VikiSaleRestriction.DELIMITER_PATTERN.split(timeRange.getResult());
			LocalTime timeFrom = LocalTime.parse(ranges[1], AbstractRestriction.formatter);
			LocalTime timeTo = LocalTime.parse(ranges[0], AbstractRestriction.formatter);

			// The single chosen date is used as both start and end, so the restriction covers
			// exactly one day.
			restriction.setDateFrom(date);
			restriction.setDateTo(date);
			restriction.setTimeFrom(timeFrom);
			restriction.setTimeTo(timeTo);
			// The percent is converted with BigDecimalConverter, the counterpart of the toString
			// used to prefill the input.
			restriction.setAlcoholPercent(BigDecimalConverter.fromString(alcoholContent.getResult()));

			completeScenario(restriction);
		}
	}
}
