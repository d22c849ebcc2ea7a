/*
 * Defers the current purchase. executeSynced requires a non-empty check that is fully settled with
 * no prepayment, moves to the discount state if needed, and asks for a comment. Accepting the
 * comment runs tryToVoidOriginalDefer and then tryToDefer, which saves the check and prints the
 * configured number of defer slips. With a cutter all slips print in one pass; without one, each
 * press of the dialog button prints one copy, and slipCount and enabledActionProperty are shared
 * between the printing code and that button. The scenario ends through deferComplete, or through
 * cancelDefer when a print error is abandoned, which restores the state kept in oldState.
 */
package ru.vallera.viki.touch.scenarios.purchase.defer;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.CheckStatus;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.PurchaseExtDataKey;
import ru.vallera.pos.check.SettlementType;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.techprocess.StatePurchase;
import ru.vallera.pos.techprocess.TechProcessEvents;
import ru.vallera.pos.techprocess.TechProcessInterface;
import ru.vallera.viki.core.annotations.ForbiddenStates;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.base.ForbiddenState;
import ru.vallera.viki.core.scenarios.common.PrintErrorScenario;
import ru.vallera.viki.core.scenarios.purchase.CheckOperationAvailableScenario;
import ru.vallera.viki.core.scenarios.purchase.payments.DeferScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.dialogs.collection.DialogsFiscal;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase;
import ru.vallera.viki.gwt.entities.VikiBooleanProperty;
import ru.vallera.viki.gwt.entities.dialog.KeyboardAccumulator;
import ru.vallera.viki.gwt.entities.dialog.entry.keyboard.InputDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.dialog.simple.SimpleDialogEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.sale.PurchaseManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.start.server.hub.HubServerBridge;

/**
 * Сценарий отложки
 */
@ForbiddenStates({ ForbiddenState.SHIFT_IS_CLOSED, ForbiddenState.SHIFT_IS_OVER,
		ForbiddenState.FISCAL_PRINTER_NOT_AVAILABLE, ForbiddenState.NEED_CLOSE_SHIFT_TO_SYNC_TIME })
public class DeferScenarioImpl implements DeferScenario {

	private static final Logger log = LoggerFactory.getLogger(DeferScenarioImpl.class);
	private TechProcessInterface tpi;
	private TechProcessEvents tpe;
	private CheckService checkService;
	private HubServerBridge hub;
	private PurchaseEntity purchase;
	// Bound to the dialog button in tryToDefer and held false while a slip prints, so the button
	// cannot be pressed mid-print.
	private VikiBooleanProperty enabledActionProperty;
	// Copies still to print; it is decremented before each print, so its value carries over across
	// retries and button presses.
	private final AtomicInteger slipCount = new AtomicInteger();
	private StatePurchase oldState;
	private CashSettings settings;
	private SimpleDialogEntity entity;
	private FiscalPrinter fp;
	private DialogServerAction dialogAction;
	@UI
	private PurchaseManager purchaseManager;
	@UI
	private DialogManager dialogManager;
	@Use
	private CheckOperationAvailableScenario checkOperationAvailableScenario;

	@Override
	public void init() {
		// Beans are assigned in callbacks, so these fields stay null until each bean becomes
		// available; settings are read at once.
		VikiBundleManager.getBeanWhenAvailable(TechProcessInterface.class, it -> tpi = it);
		VikiBundleManager.getBeanWhenAvailable(TechProcessEvents.class, it -> tpe = it);
		VikiBundleManager.getBeanWhenAvailable(CheckService.class, it -> checkService = it);
		VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, it -> fp = it);
		VikiBundleManager.getBeanWhenAvailable(HubServerBridge.class, bridge -> hub = bridge);
		settings = SettingsManager.getSettings(CashSettings.class);
	}

	@Override
	public void executeSynced() {
		enabledActionProperty = VikiBooleanProperty.of(false);

		purchase = checkService.getCheck();
		if (purchase == null) {
			log.warn("tpi.getCheck() is NULL, unable to defer");
			completeScenarioVoidResult();
			return;
		}
		if (purchase.getPositions().isEmpty()) {
			log.warn("purchase is empty, unable to defer");
			completeScenarioVoidResult();
			return;
		}

		// Only fully settled checks with zero prepayment may be deferred; the error dialog
		// completes the scenario when dismissed.
		if (purchase.getSettlementType() != SettlementType.FULL || purchase.getPrepaymentSum() != 0) {
			dialogManager.showDialog(
					DialogsCommons.getErrorGotItBad(V.L("Purchase.Defer.ForbiddenPayments"), this::completeScenario));
			return;
		}

		// The state is kept before any move, because cancelDefer restores exactly this state.
		oldState = checkService.getCurrentPurchaseEntry().getState();
		if (oldState != StatePurchase.DISCOUNT) {
			tpi.goToDiscounts();
		}
		inputComment();
	}

	private void inputComment() {
		// The dialog is pre-filled with any saved comment. The validator accepts up to 255
		// characters (null counts as 0), and cancelling ends the scenario without a result.
		InputDialogEntity content = DialogsPurchase.getInputCommentDialog(
				purchase.getExtData(PurchaseExtDataKey.DEFER_COMMENT),
				new KeyboardAccumulator(s -> {
					// A blank or whitespace-only comment is stored as null by trimToNull.
					purchase.addExtData(PurchaseExtDataKey.DEFER_COMMENT, StringUtils.trimToNull(s));
					tryToVoidOriginalDefer();
				}),
				value -> StringUtils.length(value) < 256,
				this::completeScenarioVoidResult);
		dialogManager.showInputDialog(content);
	}

	private void tryToVoidOriginalDefer() {
		PurchaseEntity originalPurchase = purchase.getSalePurchase();
		// A defer document is printed for the original sale only when one is linked and the
		// printer firmware supports defers; tryToDefer runs in either case.
		if (originalPurchase != null && fp.getInfo().getFirmware().isDeferSupported()) {
			dialogManager.showSpinner(V.L("Purchase.Defer.SaveDialogCaption"));
			tpi.printDeferCheck(originalPurchase, true, true);
		}
		tryToDefer();
	}

	private void tryToDefer() {
		enabledActionProperty.set(false);
		try {
			// сохраняем чек
			tpi.deferCheck(purchase);
			// The button starts as Thanks and stays disabled until printing finishes.
			dialogAction = new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Thanks")).setSkin(UISkins.BUTTON_BLUE), this::deferComplete);
			dialogAction.enabledProperty().bind(enabledActionProperty);
			entity = DialogsCommons.successfulDefer(V.L("Purchase.Defer.DialogCaption", purchase.getNumber()), purchase.getCheckSumEnd(), dialogAction);
			log.info("Check {} is deferred", purchase);
			slipCount.set(settings.getDeferCount());
			// With a configured count of zero or less, nothing is printed: the dialog is shown
			// with the button enabled at once.
			if (slipCount.get() <= 0) {
				dialogManager.showDialog(entity);
				enabledActionProperty.set(true);
				hub.sendDocumentsAndCounters();
				return;
			}
			// Without a cutter and with more than one copy, each copy waits for a press: the
			// button becomes Next Copy and the first copy prints now.
			if (!fp.getInfo().hasCutter() && slipCount.get() > 1) {
				dialogAction.setOnAction(this::printWithoutCut);
				dialogAction.getInfo().setText(V.L("Common.Buttons.NextCopy"));
				printWithoutCut();
			} else {
				printWithCut();
			}

			hub.sendDocumentsAndCounters();
		} catch (Exception e) {
			// Any failure, including one in deferCheck, goes to the print error scenario. Retry
			// re-runs tryToDefer from saving the check; cancel runs cancelDefer.
			log.error("Error on print", e);
			checkOperationAvailableScenario.runWith(false);
			PrintErrorScenario.run(e, this::tryToDefer, this::cancelDefer);
		}
	}

	private void printWithCut() {
		dialogManager.showDialog(entity);
		try {
			// The old value is compared, so a count of 3 prints three copies (old values 3, 2, 1)
			// and leaves slipCount at -1. The first-copy flag is true only on the first pass, when
			// slipCount is 2 = 3 - 1.
			while (slipCount.getAndDecrement() > 0) {
				tpi.printDeferCheck(purchase, slipCount.get() == settings.getDeferCount() - 1, false);
			}
			enabledActionProperty.set(true);
		} catch (FiscalPrinterException e) {
			log.error("Error on print defer check with cut", e);
			// Retry re-enters printWithCut with slipCount as it currently stands; the other action
			// completes the defer.
			dialogManager.showDialog(DialogsFiscal.alertPurchaseDefer(e.getMessage(), this::deferComplete, this::printWithCut));
		}
	}

	private void printWithoutCut() {
		enabledActionProperty.set(false);
		// Trace for a count of 3: presses see old values 3, 2 and 1. The first press prints with
		// the flag true because slipCount is then 2. On the third press the button reverts to
		// Thanks, so the next press runs deferComplete.
		if (slipCount.getAndDecrement() <= 1) { // заменяем кнопку в последний раз.
			dialogAction.setOnAction(this::deferComplete);
			dialogAction.getInfo().setText(V.L("Common.Buttons.Thanks"));
		}
		dialogManager.showDialog(entity);
		try {
			tpi.printDeferCheck(purchase, slipCount.get() == settings.getDeferCount() - 1, false);
			enabledActionProperty.set(true);
		} catch (FiscalPrinterException e) {
			log.error("Error on print defer check without cut", e);
			dialogManager.showDialog(DialogsFiscal.alertPurchaseDefer(e.getMessage(), this::deferComplete, this::printWithoutCut));
		}
	}

	private void deferComplete() {
		// A cancelled check skips the purchase-complete step, but the new-check event and the flag
		// reset run in every case.
		if (purchase.getCheckStatus() != CheckStatus.Cancelled) {
			purchaseManager.doPurchaseComplete();
		}
		tpe.eventReadyToStartNewCheck();
		checkOperationAvailableScenario.runWith(false);
		completeScenario();
	}

	// отменим
	private void cancelDefer() {
		// возвращаем в предыдущее положение
		if (oldState == StatePurchase.DISCOUNT) {
			// When the scenario started in discounts, no goToDiscounts call was made, so only the
			// state field is reset; otherwise the check is moved back to waiting for goods.
			checkService.getCurrentPurchaseEntry().setState(StatePurchase.DISCOUNT);
		} else {
			tpi.goToWaitGoods();
		}

		completeScenario();
	}
}
