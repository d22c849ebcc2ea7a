/*
 * Shows the dialog in which the cashier picks how to find a receipt for refund and enters search
 * values, then completes with a RefundSearchResult. executeSynced builds a fresh dialog on every
 * run, while lastSelected keeps the chosen search type across runs; changeSearchType shows only
 * the input group for that type. The Search button validates the inputs and builds the result for
 * the selected type, and after any failure it shows an error and then re-shows the same dialog. A
 * scanned receipt barcode skips the dialog: the document is searched and refunded directly, and
 * the scenario completes with no result. The fiscal printer arrives asynchronously in init and
 * must be present before a dialog is built.
 */
package ru.vallera.viki.touch.scenarios.purchase.refund;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.check.DocumentNumber;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.base.ModeScenario;
import ru.vallera.viki.core.events.ReceiptBarcodeEventListener;
import ru.vallera.viki.core.scenarios.documents.PrintDetailParams;
import ru.vallera.viki.core.scenarios.documents.SearchDocumentByNumberScenario;
import ru.vallera.viki.core.scenarios.purchase.refund.MakeRefundScenario;
import ru.vallera.viki.core.scenarios.purchase.refund.RefundSearchParameters;
import ru.vallera.viki.core.scenarios.purchase.refund.RefundSearchResult;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.CardInputDialogInfo;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.entities.dialog.card.CardDropdown;
import ru.vallera.viki.gwt.entities.dialog.card.CardDropdownOption;
import ru.vallera.viki.gwt.entities.dialog.card.CardGroup;
import ru.vallera.viki.gwt.entities.dialog.card.CardInput;
import ru.vallera.viki.gwt.entities.dialog.card.CardInputDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.card.CardValidator;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.keyboard.KeyboardFactory;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.cynelin.utils.formatters.Pattern;

/**
 * Поиск чека возврата
 */

public class RefundSearchParametersImpl implements RefundSearchParameters, ReceiptBarcodeEventListener {

	/**
	 * Search methods offered in the dropdown. needUseFN marks a type that is shown only when the
	 * printer uses an FN.
	 */
	private enum SearchType {
		FD(V.L("Purchase.RefundByCheck.SearchType.ByFD"), true),
		SHIFT_AND_NUMBER(V.L("Purchase.RefundByCheck.SearchType.ByShiftAndNumber"), false),
		TIME_AND_TOTAL(V.L("Purchase.RefundByCheck.SearchType.ByTimeAndTotal"), false);
		private final String description;
		private boolean needUseFN;
		SearchType(String description, boolean needUseFN) {
			this.description = description;
			this.needUseFN = needUseFN;
		}
		public String getDescription() {
			return description;
		}
		public static List<CardDropdownOption<SearchType>> getDropdownValues(FiscalPrinter fp, boolean useFN) {
			// Drops types that need an FN when useFN is false, and drops TIME_AND_TOTAL unless
			// that printer license state is active. For example, with useFN false and the license
			// inactive, only SHIFT_AND_NUMBER remains.
			return Stream.of(values())
					.filter(v -> (useFN || !v.needUseFN) && (v != TIME_AND_TOTAL || fp.getLicenseState(8).isActive()))
					.map(v -> new CardDropdownOption<>(v.description, v))
					.collect(Collectors.toList());
		}
	}

	/**
	 * Kept between dialogs so the next search opens on the last used type. On first use it
	 * defaults to FD when the printer uses an FN, otherwise to SHIFT_AND_NUMBER.
	 */
	private SearchType lastSelected;
	private CardDropdown<SearchType> selector;
	private CardGroup fnGroup, envdGroup, contentGroup;
	private CardInput purchaseNumber, fdNumber, shiftNumber;
	private CardInputDialogEntity dialog;
	@UI private DialogManager dialogManager;
	@Use private SearchDocumentByNumberScenario search;
	@Use private MakeRefundScenario makeRefundScenario;

	private CardInput totals;
	private CardInput times;
	private CardInput dates;
	private FiscalPrinter fp;

	@Override
	public void init() {
		// fp is set by a callback once the bean becomes available. getDialog dereferences it, so
		// the printer must have arrived before the scenario executes.
		VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, it -> fp = it);
	}

	@Override
	public void executeSynced() {
		// The dialog is kept in a field so that complete can validate its items and re-show it
		// after an error.
		dialog = getDialog();
		dialogManager.showDialog(dialog);
	}

	@Override
	public void onDocumentNumberBarcode(ModeScenario modeScenario, DocumentNumber documentNumber) {
		// Unlike the dialog path, this runs the refund here and then completes with a void result
		// instead of returning search parameters.
		search.runWith(new RefundSearchResult(documentNumber)).ifPresent(purchase -> makeRefundScenario.runWith(new PrintDetailParams(modeScenario, purchase, documentNumber, Collections.emptyList())));
		completeScenarioVoidResult();
	}

	private CardInputDialogEntity getDialog() {
		// Groups and inputs are recreated on every call, so previously entered values are not
		// carried over; only the search type persists.
		fnGroup = new CardGroup();
		envdGroup = new CardGroup();
		contentGroup = new CardGroup();
		boolean useFN = fp.getInfo().useFN();
		if (lastSelected == null) {
			lastSelected = useFN ? SearchType.FD : SearchType.SHIFT_AND_NUMBER;
		}

		//селектор типа поиска
		selector = new CardDropdown<>(V.L("Purchase.RefundByCheck.SearchType"), SearchType.getDropdownValues(fp, useFN))
			.required(V.L("Purchase.RefundByCheck.Forbidden.NoType"))
			.init(lastSelected)
			.setOnChangeValue(this::changeSearchType);

		//поиск по ФД
		fdNumber = new CardInput(V.L("Purchase.RefundByCheck.InputFD"), KeyboardFactory.integerKeyboard(8))
			.required(V.L("Purchase.RefundByCheck.Forbidden.NoFD"));

		//поиск по номеру смены и номеру чека
		shiftNumber = new CardInput(V.L("Purchase.RefundByCheck.InputShift"), KeyboardFactory.integerKeyboard(4))
			.required(V.L("Purchase.RefundByCheck.Forbidden.NoInputShift"));
		purchaseNumber = new CardInput(V.L("Purchase.RefundByCheck.InputNumber"), KeyboardFactory.integerKeyboard(4))
			.required(V.L("Purchase.RefundByCheck.Forbidden.NoInputNumber"));

		//поиск по интервалам времени, дат и сумм
		dates = new CardInput(V.L("Purchase.RefundByCheck.DatesRange"), KeyboardFactory.dateRangeKeyboard());
		// Range inputs are optional. Each validator accepts a blank value and otherwise checks
		// that both ends are present and in order, with getForbiddenText choosing the message.
		dates.getValidator()
			.and(this::validateDateRange, this::getForbiddenText);
		times = new CardInput(V.L("Purchase.RefundByCheck.TimesRange"), KeyboardFactory.timeRangeKeyboard());
		times.getValidator()
			.and(this::validateTimeRange, this::getForbiddenText);
		totals = new CardInput(V.L("Purchase.RefundByCheck.TotalsRange"), KeyboardFactory.longRangeKeyboard());
		totals.getValidator()
			.and(this::validateLongRange, this::getForbiddenText);


		fnGroup.setItems(fdNumber);
		envdGroup.setItems(shiftNumber, purchaseNumber);
		contentGroup.addItems(dates, times, totals);

		// Applies the current selection so the groups of the other types are hidden before the
		// dialog is first shown.
		changeSearchType(selector.getResult());

		// Cancel completes the scenario with no result. Search calls complete, which decides for
		// itself whether to finish.
		return new CardInputDialogEntity(new CardInputDialogInfo().setHeader(V.L("Purchase.RefundByCheck.SearchHeader")))
			.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), (Runnable) this::completeScenarioVoidResult))
			.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Search")), this::complete, false))
			.addItems(selector, fnGroup, envdGroup, contentGroup);
	}

	/**
	 * Chooses the error message: none for blank text, NoRange when there is no second part after
	 * the " — " separator, otherwise WrongRange. For example, "5" gives NoRange and "9 — 3" gives
	 * WrongRange.
	 */
	private String getForbiddenText(String s) {
		if (StringUtils.isBlank(s)) {
			return null;
		} else {
			return s.split(" — ").length < 2 ? V.L("Purchase.RefundByCheck.Forbidden.NoRange") : V.L("Purchase.RefundByCheck.Forbidden.WrongRange");
		}
	}

	private boolean validateLongRange(String s) {
		if (StringUtils.isBlank(s)) {
			return true;
		}
		String[] values = s.split(" — ");
		// A range needs exactly two parts with the start not greater than the end: "3 — 9" and "5
		// — 5" pass, "9 — 3" fails. A non-numeric part makes parseLong throw
		// NumberFormatException.
		return values.length == 2 ? Long.parseLong(values[0]) <= Long.parseLong(values[1]) : false;
	}

	private boolean validateDateRange(String s) {
		if (StringUtils.isBlank(s)) {
			return true;
		}
		String[] values = s.split(" — ");
		// Both ends are parsed with the dotted day-month-year pattern, and equal dates pass.
		return values.length == 2 ? LocalDate.parse(values[0], Pattern.DDMMYYYY_dots.formatter()).compareTo(LocalDate.parse(values[1], Pattern.DDMMYYYY_dots.formatter())) <= 0 : false;
	}

	private boolean validateTimeRange(String s) {
		if (StringUtils.isBlank(s)) {
			return true;
		}
		String[] values = s.split(" — ");
		// Times are parsed as hour:minute and compared within one day, so a span across midnight
		// such as "23:00 — 01:00" fails.
		return values.length == 2 ? LocalTime.parse(values[0], Pattern.HHmm_colon.formatter()).compareTo(LocalTime.parse(values[1], Pattern.HHmm_colon.formatter())) <= 0 : false;
	}

	private void changeSearchType(SearchType searchType) {
		lastSelected = searchType;
		fnGroup.setVisible(lastSelected == SearchType.FD);
		envdGroup.setVisible(lastSelected == SearchType.SHIFT_AND_NUMBER);
		contentGroup.setVisible(lastSelected == SearchType.TIME_AND_TOTAL);
	}

	private void complete() {
		// Invalid inputs leave the dialog open with no error dialog. Otherwise the result is built
		// by type, and any exception, including parse failures and the checks below, shows an
		// error whose dismissal re-opens the same dialog with its values intact.
		if (CardValidator.valid(dialog.getItems())) {
			try {
				if (lastSelected == null) {
					throw new Exception(V.L("Purchase.RefundByCheck.Forbidden.NoType"));
				}
				switch (lastSelected) {
					case FD:
						// Only the FD value is parsed to a long; the other types pass their text
						// through unchanged.
						completeScenario(new RefundSearchResult(DocumentNumber.fd(Long.parseLong(fdNumber.getResult()))));
						break;
					case SHIFT_AND_NUMBER:
						completeScenario(new RefundSearchResult(new DocumentNumber(shiftNumber.getResult(), purchaseNumber.getResult())));
						break;
					case TIME_AND_TOTAL:
						// Each range is optional on its own, so the time-and-total search requires
						// at least one of the three to be filled.
						if (dates.getResult().isEmpty() && times.getResult().isEmpty() && totals.getResult().isEmpty()) {
							throw new Exception(V.L("Purchase.RefundByCheck.Forbidden.NoParams"));
						}
						completeScenario(new RefundSearchResult(dates.getResult(), times.getResult(), totals.getResult()));
						break;
				}
			} catch (Exception e) {
				dialogManager.showDialog(DialogsCommons.getErrorGotItBad(V.L("Purchase.RefundByCheck.Forbidden.Error"), e.getMessage(), () -> dialogManager.showDialog(dialog)));
			}
		}
	}
}
