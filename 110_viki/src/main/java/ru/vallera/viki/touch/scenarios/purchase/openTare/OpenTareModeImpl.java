package ru.vallera.viki.touch.scenarios.purchase.openTare;

import java.util.Collections;
import java.util.List;

import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.check.InsertType;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.catalog.VikiCatalogServiceImpl;
import ru.vallera.viki.core.annotations.ForbiddenStates;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.base.ForbiddenState;
import ru.vallera.viki.core.base.ScenarioException;
import ru.vallera.viki.core.base.VoidResultScenario;
import ru.vallera.viki.core.scenarios.purchase.openTare.OpenTareMode;
import ru.vallera.viki.core.scenarios.purchase.payments.FinalizePaidPurchaseScenario;
import ru.vallera.viki.core.scenarios.purchase.products.AddProductOnTareOpenScenario;
import ru.vallera.viki.core.scenarios.purchase.products.EditPositionParams;
import ru.vallera.viki.core.scenarios.purchase.products.EditPositionScenario;
import ru.vallera.viki.core.scenarios.purchase.sale.SaleMode;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.DialogStyle;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase;
import ru.vallera.viki.gwt.entities.header.HeaderMenuTools;
import ru.vallera.viki.gwt.entities.header.HeaderTools;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.sale.CommonPurchasePlaceManager;
import ru.vallera.viki.gwt.places.sale.PurchaseManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.lang.VikiLang;
import ru.vallera.viki.product.ProductHandler;
import ru.vallera.viki.touch.scenarios.purchase.BasePurchaseMode;

/**
 * Open tare cannot be entered while another sale, refund or deferred check exists, or while the
 * shift or fiscal storage forbids sales.
 */
@ForbiddenStates({ForbiddenState.OPERATION_LOCKED,
        ForbiddenState.CYNELIN_START_KEY_INACTIVE,
        ForbiddenState.CYNELIN_START_KEY_EXPIRED,
        ForbiddenState.REFUND_PURCHASE_EXISTS,
        ForbiddenState.REFUND_BY_CHECK_EXISTS,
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
public class OpenTareModeImpl extends BasePurchaseMode implements OpenTareMode {

    @Use
    private SaleMode saleMode;

    @Use
    private FinalizePaidPurchaseScenario finalizePaidPurchaseScenario;

    @Use
    private AddProductOnTareOpenScenario addProduct;

    @Use
    private EditPositionScenario editPosition;

    @UI
    private CommonPurchasePlaceManager placeManager;

    @UI
    private DialogManager dialogManager;

    @UI
    private PurchaseManager purchaseManager;

    @Override
    public void init() {
        super.init();

        // The tile model arrives asynchronously once the catalog bean is available. showMode and
        // onFinishEvent dereference it, so they rely on it having been set.
        VikiBundleManager.getBeanWhenAvailable(VikiCatalogServiceImpl.class, it -> catalogTileModel = it.getCatalogTileModel());
    }

    @Override
    public void onActivateMode() {
        super.onActivateMode();

        // Runs on every activation, before the purchase screen below is reconfigured for open
        // tare.
        finalizePaidPurchaseScenario.run();

        purchaseManager
                .setEmptyTitle(VikiLang.getString("Purchase.OpenTare.ScanProductToRefund"))
                .setEmptyDescription("")
                .setPayButtonCaption(VikiLang.getString("Purchase.OpenTare.SubtotalButton"))
                .setEmptyImage("open_tare")
                .setOpenTare(true)
                .setDefer(false);
    }

    @Override
    public HeaderMenuTools getHeaderMenuButton() {
        return HeaderMenuTools.BACKWARD;
    }

    @Override
    public boolean isNewFFDSupported() {
        return false;
    }

    @Override
    public void addProduct(ProductEntity product, InsertType insertType) {
        // Products added here are flagged as open-tare before the add scenario runs.
        ProductHandler productHandler = new ProductHandler(product, insertType)
                .setTareOpen(true);

        getAddProductScenario().runWith(productHandler);
    }

    @Override
    public VoidResultScenario<ProductHandler> getAddProductScenario() {
        return addProduct;
    }

    @Override
    protected PurchaseManager getPurchaseManager() {
        return purchaseManager;
    }

    @Override
    public PurchaseEntity getCurrentCheck() {
        return checkService.getCheck();
    }

    @Override
    public void showMode() {
        // Summarize mode is forced off while open tare is shown and is restored only in
        // onFinishEvent.
        catalogTileModel.useSummarizeModeProperty().set(false);
        placeManager.show("open_tare");
    }

    @Override
    public DialogManager getDialogManager() {
        return dialogManager;
    }

    @Override
    public void onFinishEvent() {
        // Three exits. Inside a catalog sub-mode, the base handling applies. With no check, the
        // mode switches back to sale. With a check still open, the user is warned and stays here.
        if (catalogTileModel.isSubMode()) {
            super.onFinishEvent();
        } else if (checkService.checkIsAbsent()) {
            // Restores the cashier's summarize setting before sale mode activates, undoing the
            // override made in showMode.
            catalogTileModel.useSummarizeModeProperty().set(SettingsManager.getSettings(CashSettings.class).isUseSummarizeCash());
            saleMode.activate();
        } else {
            dialogManager.showDialog(DialogsPurchase.alertFinishOpenTare());
        }
    }

    @Override
    public void onSelectPurchasePosition(long positionId) {
        // Errors from editing are routed to the scenario's own error handler instead of
        // propagating to the caller.
        try {
            editPosition.runWith(new EditPositionParams().setId(positionId));
        } catch (Exception e) {
            editPosition.onFinishWithError(ScenarioException.wrap(e));
        }
    }

    @Override
    public List<HeaderTools> getHeaderTools() {
        return Collections.singletonList(HeaderTools.SEARCH);
    }

    // Marked barcodes are ignored in this mode.
    @Override
    public void onMarkedBarcode(String barcode) {}

    // Discount cards are refused in open tare with a warning that closes on confirmation.
    @Override
    public void onDiscountCard(String cardNumber) {
        dialogManager.showDialog(DialogsCommons.alertSimple(
                DialogStyle.WARNING,
                V.L("Dialogs.Attention"),
                V.L("Purchase.ScanDiscountCard.Forbidden"),
            dialogManager::closeDialog));
    }

    // Magnetic card reads get the same refusal as discount card scans.
    @Override
    public void onCardRead(String track1, String track2) {
        dialogManager.showDialog(DialogsCommons.alertSimple(
                DialogStyle.WARNING,
                V.L("Dialogs.Attention"),
                V.L("Purchase.ScanDiscountCard.Forbidden"),
            dialogManager::closeDialog));
    }

    // Customer contact and card activation inputs are ignored in this mode.
    @Override
    public void onSendToCustomer() {}

    @Override
    public void onActivateCard() {}

    @Override
    public void onEmail(String email) { }

    @Override
    public void onPhoneNumber(String phoneNumber) { }

    @Override
    public void onCardNumber(String cardNumber) { }
}
