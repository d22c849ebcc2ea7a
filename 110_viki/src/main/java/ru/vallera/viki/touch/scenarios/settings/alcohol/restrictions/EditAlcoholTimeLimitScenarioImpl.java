/*
 * Card dialog that creates or edits one base allowed-time restriction from a time range and an
 * alcohol-content threshold. A null argument starts a new BaseAlcoholRestriction and switches the
 * header to the create title. Save writes through catalog.updateRestriction and delete through
 * catalog.deleteRestriction, and both then complete the scenario without a result. Delete is
 * enabled only while the catalog holds more than one base restriction, so the last one cannot be
 * removed from this dialog.
 */
package ru.vallera.viki.touch.scenarios.settings.alcohol.restrictions;

import java.time.LocalTime;

import ru.vallera.pos.catalog.VikiCatalogService;
import ru.vallera.pos.check.BigDecimalConverter;
import ru.vallera.viki.core.scenarios.settings.alcohol.restrictions.EditAlcoholTimeLimitScenario;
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
import ru.vallera.viki.settings.BaseAlcoholRestriction;

public class EditAlcoholTimeLimitScenarioImpl implements EditAlcoholTimeLimitScenario {

	@UI
	private DialogManager dialogManager;
	private VikiCatalogService catalog;
	private BaseAlcoholRestriction restriction;
	// диалог
	private CardDialogEntity dialog;
	private CardInput timeRange;
	private CardInput alcoholContent;

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(VikiCatalogService.class, it -> catalog = it);
	}

	@Override
	public void executeSynced(BaseAlcoholRestriction restriction) {
		// The edit header embeds the restriction's current description; the create header has no
		// argument.
		boolean isNew = restriction == null;
		if (isNew) {
			restriction = new BaseAlcoholRestriction();
		}
		this.restriction = restriction;

		dialog = new CardDialogEntity(new CardDialogInfo()
				.setHeader(isNew ? V.L("Settings.SaleRestrictions.AllowedTime.Create") :
						V.L("Settings.SaleRestrictions.AllowedTime.Edit", restriction.getDescription())));

		timeRange = new CardInput(V.L("Settings.SaleRestrictions.AllowedTime"), KeyboardFactory.timeRangeKeyboard())
				.init(restriction.getDialogValue())
				.required();

		alcoholContent = new CardInput(V.L("Settings.SaleRestrictions.AlcoholContent"), KeyboardFactory.doubleKeyboard(40.0, 2))
				.init(BigDecimalConverter.toString(restriction.getAlcoholPercent()))
				.setSuffix(" %");

		// The delete enable state is computed once, when the dialog opens: with 1 base restriction
		// the count is not above 1 and delete is disabled, while with 2 it is enabled.
		dialog.setCloseAction(new DialogServerAction(this::completeScenarioVoidResult))
				.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Delete"))
						.setSkin(UISkins.BUTTON_WHITE), this::delete)
						.setEnabled(catalog.getAlcoholTimeRestrictions().stream().filter(BaseAlcoholRestriction.class::isInstance).count() > 1))
				.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Save"))
						.setSkin(UISkins.BUTTON_BLUE), this::save, false))
				.addItems(timeRange, alcoholContent);
		dialogManager.showDialog(dialog);
	}

	private void delete() {
		catalog.deleteRestriction(restriction);
		completeScenario();
	}

	private void save() {
		// Validates the dialog's items; on failure the method returns with the restriction
		// untouched and the dialog still shown.
		if (!CardValidator.valid(dialog.getItems())) {
			return;
		}

		// The first part is the start and the second the end. Input without a delimiter leaves
		// ranges[1] missing and throws ArrayIndexOutOfBoundsException.
		String[] ranges = AbstractRestriction.DELIMITER_PATTERN.split(timeRange.getResult());
		LocalTime timeFrom = LocalTime.parse(ranges[0], AbstractRestriction.formatter);
		LocalTime timeTo = LocalTime.parse(ranges[1], AbstractRestriction.formatter);

		restriction.setTimeFrom(timeFrom);
		restriction.setTimeTo(timeTo);
		restriction.setAlcoholPercent(BigDecimalConverter.fromString(alcoholContent.getResult()));

		// The change is stored before completion, so the list page, which rebuilds from the
		// catalog in onResume, shows it.
		catalog.updateRestriction(restriction);
		completeScenario();
	}
}
