/*
 * Runs the screen mode in which a loaded refund check is completed while its contents stay fixed.
 * Activation finalizes a paid purchase, reads the current check from the check service and sets up
 * the purchase and header views; with no check it leaves at once. Scanned goods, cards and
 * document barcodes only show an error, positions open read-only, and subtotal first runs
 * excise-barcode scanning on the check. The exits go through backToRefundMode, which restores
 * catalog summarize flags and activates the mode given to setReturnMode, or RefundMode when none
 * was given.
 */
package ru.vallera.viki.touch.scenarios.purchase.refund;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.DocumentNumber;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.PurchaseType;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.techprocess.StatePurchase;
import ru.vallera.viki.catalog.CatalogTileModel;
import ru.vallera.viki.catalog.VikiCatalogServiceImpl;
import ru.vallera.viki.core.annotations.ForbiddenStates;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.base.ForbiddenState;
import ru.vallera.viki.core.base.ModeScenario;
import ru.vallera.viki.core.base.ScenarioException;
import ru.vallera.viki.core.base.VoidResultScenario;
import ru.vallera.viki.core.scenarios.purchase.CheckOperationAvailableScenario;
import ru.vallera.viki.core.scenarios.purchase.payments.FinalizePaidPurchaseScenario;
import ru.vallera.viki.core.scenarios.purchase.products.EditPositionParams;
import ru.vallera.viki.core.scenarios.purchase.products.EditPositionScenario;
import ru.vallera.viki.core.scenarios.purchase.products.egais.ScanExciseBarcodeOnRefundScenario;
import ru.vallera.viki.core.scenarios.purchase.refund.RefundByCheckMode;
import ru.vallera.viki.core.scenarios.purchase.refund.RefundMode;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.entities.header.HeaderMenuTools;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.common.HeaderManager;
import ru.vallera.viki.gwt.places.sale.CommonPurchasePlaceManager;
import ru.vallera.viki.gwt.places.sale.PurchaseManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.product.ProductHandler;
import ru.vallera.viki.touch.scenarios.purchase.CommonPurchaseHandler;

/**
 * Activation is refused in any of these states, for example when a sale purchase already exists or
 * the shift is over or closed.
 */
@ForbiddenStates({
		ForbiddenState.OPERATION_LOCKED,
		ForbiddenState.CYNELIN_START_KEY_INACTIVE,
		ForbiddenState.CYNELIN_START_KEY_EXPIRED,
		ForbiddenState.SALE_PURCHASE_EXISTS,
		ForbiddenState.CHECK_FOR_DEFERRED_EXISTS,
		ForbiddenState.FN_NOT_REGISTERED,
		ForbiddenState.ARCHIVE_FN_CLOSED,
		ForbiddenState.SHIFT_IS_OVER,
		ForbiddenState.SHIFT_IS_CLOSED,
		ForbiddenState.FISCAL_PRINTER_NOT_AVAILABLE,
		ForbiddenState.NEED_CLOSE_SHIFT_TO_SYNC_TIME,
		ForbiddenState.NEED_RESTART_TO_SET_TIME
})
public class RefundByCheckModeImpl implements RefundByCheckMode, CommonPurchaseHandler {

	private FiscalPrinter fiscalPrinter;
	private CheckService checkService;
	private CatalogTileModel catalogTileModel;

	// Read on activation; getHeader uses it to build the title.
	private PurchaseEntity check;
	// The mode to activate when leaving; null means refundMode is used.
	private ModeScenario returnMode;

	@UI
	private DialogManager dialogManager;
	@UI
	private PurchaseManager purchaseManager;
	@UI
	private CommonPurchasePlaceManager placeManager;
	@UI
	private HeaderManager headerManager;

	@Use
	private RefundMode refundMode;
	@Use
	private FinalizePaidPurchaseScenario finalizePaidPurchaseScenario;

	@Use
	private EditPositionScenario editPosition;
	@Use
	private ScanExciseBarcodeOnRefundScenario scanScenario;

	@Use
	private CheckOperationAvailableScenario checkOperationAvailableScenario;

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(CheckService.class, obj -> checkService = obj);
		VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, obj -> fiscalPrinter = obj);
		VikiBundleManager.getBeanWhenAvailable(VikiCatalogServiceImpl.class, it -> catalogTileModel = it.getCatalogTileModel());
	}

	@Override
	public void onActivateMode() {
		// Passes true at the start; the no-check exit below passes false before returning.
		checkOperationAvailableScenario.runWith(true);

		// Runs before the check is read, so the check taken below reflects whatever finalizing
		// did.
		finalizePaidPurchaseScenario.run();
		check = checkService.getCheck();
		// Without a check there is nothing to refund, so control goes straight back to the return
		// mode.
		if (check == null) {
			backToRefundMode();
			checkOperationAvailableScenario.runWith(false);
			return;
		}
		// The empty-state texts are blanked, and open tare and defer are turned off; discounts
		// count as calculated only in the DISCOUNT state.
		purchaseManager
				.setEmptyTitle("")
				.setEmptyDescription("")
				.setPayButtonCaption(V.L("Purchase.Refund.SubtotalButton"))
				.setSubtotalCaption(V.L("Purchase.Refund.TotalSum"))
				.setOpenTare(false)
				.setDefer(false)
				.setDiscountsCalculated(checkService.getCurrentPurchaseEntry().getState() == StatePurchase.DISCOUNT);
		headerManager.setTitle(getHeader());
	}

	@Override
	public String getHeaderTitle() {
		return getHeader();
	}

	// The title comes from the original sale. A non-empty printable fiscal sign gives a title with
	// that sign and a word chosen by whether the sale is INFLOW; otherwise the sale's number and
	// shift number are used. With no check or no sale, the plain refund title is used.
	private String getHeader() {
		if (check != null && check.getSalePurchase() != null) {
			PurchaseEntity saleCheck = check.getSalePurchase();
			String fiscalDocumentSign = saleCheck.getPrintableFiscalDocumentSign();
			if (StringUtils.isNotEmpty(fiscalDocumentSign)) {
				return V.L("Purchase.RefundByCheck.ByFiscalSign"
						, saleCheck.getPurchaseType() == PurchaseType.INFLOW ? "прихода" : "расхода"
						, fiscalDocumentSign);
			} else {
				return V.L("Purchase.RefundByCheck.ByShiftAndNumber", saleCheck.getNumber(), saleCheck.getShift().getNumShift());
			}
		}
		return V.L("Purchase.RefundByCheck");
	}

	@Override
	public HeaderMenuTools getHeaderMenuButton() {
		return HeaderMenuTools.BACKWARD;
	}

	@Override
	public void showMode() {
		// Turns the no-summarize catalog flag on while the mode is shown; backToRefundMode turns
		// it off again.
		catalogTileModel.withoutSummarizeModeProperty().set(true);
		placeManager.show("refund_by_check");
	}

	@Override
	public void onFinishEvent() {
		// Leaving is allowed only once the check is gone; while a check is still open, an error
		// dialog with the finish-refund message is shown instead.
		if (checkService.checkIsAbsent()) {
			backToRefundMode();
		} else {
			dialogManager.showDialog(DialogsCommons.getErrorGotItBad(V.L("Purchase.RefundByCheck"), V.L("Purchase.RefundByCheck.FinishRefundMessage"), () -> {
			}));
		}
	}

	@Override
	public void onSubtotal() {
		// Excise barcodes of the check are handled first. The common subtotal runs only if that
		// scenario returns a result, and the mode is left if no check remains afterwards.
		scanScenario.runWith(checkService.getCheck())
			.ifPresent(purchaseEntity -> {
				CommonPurchaseHandler.super.onSubtotal();
				if (checkService.checkIsAbsent()) {
					backToRefundMode();
				}
			});
	}

	@Override
	public FiscalPrinter getFiscalPrinter() {
		return fiscalPrinter;
	}

	@Override
	public void afterClearPurchase() {
		backToRefundMode();
	}

	private void backToRefundMode() {
		// Restores the summarize setting from CashSettings and clears the no-summarize flag set in
		// showMode, then switches modes.
		catalogTileModel.useSummarizeModeProperty().set(SettingsManager.getSettings(CashSettings.class).isUseSummarizeCash());
		catalogTileModel.withoutSummarizeModeProperty().set(false);
		getReturnMode().activate();
	}

	@Override
	public void onSelectPurchasePosition(long positionId) {
		// Positions open read-only, so the loaded check cannot be edited; any exception is passed
		// to the scenario's error handler instead of propagating.
		try {
			editPosition.runWith(new EditPositionParams()
				.setId(positionId)
				.setReadOnly(true)
			);
		} catch (Exception e) {
			editPosition.onFinishWithError(ScenarioException.wrap(e));
		}
	}

	@Override
	public void onDocumentNumberBarcode(ModeScenario returnMode, DocumentNumber documentNumber) {
		// Document barcodes, product barcodes, cards and excise barcodes are all refused in this
		// mode with an error dialog whose button does nothing.
		dialogManager.showDialog(DialogsCommons.getErrorGotItBad(V.L("Purchase.RefundByCheck"), V.L("Purchase.RefundByCheck.FinishRefundMessage"), () -> {}));
	}

	@Override
	public void onProductFoundByBarcode(ProductEntity product) {
		dialogManager.showDialog(DialogsCommons.getErrorGotItBad(V.L("Purchase.RefundByCheck"), V.L("Purchase.RefundByCheck.ScanItemsIsForbidden"), () -> {}));
	}

	@Override
	public void onDiscountCard(String cardNumber) {
		dialogManager.showDialog(DialogsCommons.getErrorGotItBad(V.L("Purchase.RefundByCheck"), V.L("Purchase.RefundByCheck.CardReadIsForbidden"), () -> {}));
	}

	@Override
	public void onExciseBarcode(String barcode) {
		dialogManager.showDialog(DialogsCommons.getErrorGotItBad(V.L("Purchase.RefundByCheck"), V.L("Purchase.RefundByCheck.ScanItemsIsForbidden"), () -> {}));
	}

	@Override
	public void onMarkedBarcode(String barcode) {
	}

	@Override
	public VoidResultScenario<ProductHandler> getAddProductScenario() {
		return null;
	}

	@Override
	public DialogManager getDialogManager() {
		return dialogManager;
	}

	@Override
	public PurchaseEntity getCurrentCheck() {
		return checkService.getCheck();
	}

	@Override
	public void setReturnMode(ModeScenario returnMode) {
		this.returnMode = returnMode;
	}

	private ModeScenario getReturnMode() {
		// Falls back to refundMode when setReturnMode was never called or was given null.
		return returnMode != null ? returnMode : refundMode;
	}

}
