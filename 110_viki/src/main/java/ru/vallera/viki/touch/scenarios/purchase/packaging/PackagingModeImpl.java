package ru.vallera.viki.touch.scenarios.purchase.packaging;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.catalog.CatalogService;
import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.check.InsertType;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.packaging.PackagingSettings;
import ru.vallera.viki.catalog.VikiCatalogServiceImpl;
import ru.vallera.viki.core.annotations.ForbiddenStates;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.base.ForbiddenState;
import ru.vallera.viki.core.base.ScenarioException;
import ru.vallera.viki.core.base.VoidResultScenario;
import ru.vallera.viki.core.scenarios.purchase.packaging.AddProductPackagingScenario;
import ru.vallera.viki.core.scenarios.purchase.packaging.PackagingMode;
import ru.vallera.viki.core.scenarios.purchase.packaging.ProductCreationParams;
import ru.vallera.viki.core.scenarios.purchase.packaging.ProductCreationScenario;
import ru.vallera.viki.core.scenarios.purchase.products.EditPositionParams;
import ru.vallera.viki.core.scenarios.purchase.products.EditPositionScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.DialogStyle;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.entities.header.HeaderTools;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.sale.CommonPurchasePlaceManager;
import ru.vallera.viki.gwt.places.sale.PurchaseManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.lang.VikiLang;
import ru.vallera.viki.product.ProductHandler;
import ru.vallera.viki.touch.scenarios.purchase.BasePurchaseMode;
import ru.vallera.viki.user.VikiRight;
import ru.vallera.viki.user.VikiUserService;
import ru.cynelin.edo.ParsedExciseBarcode;

/**
 * Only subscription states block packaging, unlike open tare.
 */
@ForbiddenStates({ForbiddenState.RENEW_SUBSCRIPTION_INACTIVE, ForbiddenState.RENEW_SUBSCRIPTION_EXPIRED})
public class PackagingModeImpl extends BasePurchaseMode implements PackagingMode {

    private PackagingSettings settings;
    private VikiUserService users;
    private CatalogService catalog;

    @Use
    private AddProductPackagingScenario addProduct;

    @Use
    private EditPositionScenario editPosition;

    @Use
    private ProductCreationScenario createProduct;

    @UI
    private CommonPurchasePlaceManager placeManager;

    @UI
    private DialogManager dialogManager;

    @UI
    private PurchaseManager purchaseManager;

    @Override
    public void init() {
        super.init();

        // All three beans are assigned asynchronously. getHeaderTools uses users, and
        // onMarkedBarcode uses catalog, so both rely on the beans having arrived.
        VikiBundleManager.getBeanWhenAvailable(VikiCatalogServiceImpl.class, it -> catalogTileModel = it.getCatalogTileModel());
        VikiBundleManager.getBeanWhenAvailable(VikiUserService.class, it -> users = it);
        VikiBundleManager.getBeanWhenAvailable(CatalogService.class, it -> catalog = it);

        // The settings object is fetched once here and reused by isAvailableToDisplay.
        settings = SettingsManager.getSettings(PackagingSettings.class);
    }

    @Override
    public void onActivateMode() {
        super.onActivateMode();

        purchaseManager
                .setEmptyTitle(VikiLang.getString("Purchase.Packaging.ScanProductToRefund"))
                .setEmptyDescription("")
                .setPayButtonCaption(VikiLang.getString("Purchase.Packaging.SubtotalButton"))
                .setEmptyImage("scales")
                .setOpenTare(true)
                .setDefer(false);

        // Summarize mode is switched off on activation and is not restored anywhere in this class.
        catalogTileModel.useSummarizeModeProperty().set(false);
    }

    @Override
    public void showMode() {
        placeManager.show("packaging");
    }

    @Override
    public boolean isNewFFDSupported() {
        return false;
    }

    @Override
    public void addProduct(ProductEntity product, InsertType insertType) {
        // The packaging flag is set here and again by the add scenario.
        getAddProductScenario().runWith(new ProductHandler(product, insertType).setPackaging(true));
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
    public DialogManager getDialogManager() {
        return dialogManager;
    }

    @Override
    public boolean isAvailableToDisplay() {
        return settings.isUsePackaging();
    }

    @Override
    public void onSelectPurchasePosition(long positionId) {
        try {
            editPosition.runWith(new EditPositionParams().setId(positionId));
        } catch (Exception e) {
            editPosition.onFinishWithError(ScenarioException.wrap(e));
        }
    }

    @Override
    public List<HeaderTools> getHeaderTools() {
        // Search is always offered. Product creation is offered only to users holding the
        // create-products right.
        return users.checkUserRight(VikiRight.CREATE_PRODUCTS)
                ? Arrays.asList(HeaderTools.CREATE_PRODUCT, HeaderTools.SEARCH)
                : Collections.singletonList(HeaderTools.SEARCH);
    }

    @Override
    public void onCreateProduct() {
        // Starts product creation without initial parameters, marked as coming from packaging. The
        // result is added as a manual entry only if creation yields a product, so a cancelled
        // creation adds nothing.
        createProduct.runWith(ProductCreationParams.of(null).setFromPackaging(true))
            .ifPresent(productEntity -> addProduct(productEntity, InsertType.Manual));
    }

    @Override
    public void onMarkedBarcode(String barcode) {
        // The catalog lookup comes first, and a hit is added as a scanned product. Otherwise the
        // barcode is parsed as an excise mark. Only a valid parse with a non-blank EAN reaches
        // onUnhandledBarcode, and it passes the EAN rather than the full barcode. A null parse, an
        // invalid mark or a blank EAN is dropped silently.
        ProductEntity product = catalog.processBarcode(barcode);
        if (product != null) {
            addProduct(product, InsertType.Scanner);
            return;
        }

        Optional.ofNullable(ParsedExciseBarcode.of(barcode))
                .filter(ParsedExciseBarcode::isValid)
                .map(ParsedExciseBarcode::getEan)
                .filter(StringUtils::isNotBlank)
                .ifPresent(this::onUnhandledBarcode);
    }

    // Discount cards are refused with a warning that closes on confirmation.
    @Override
    public void onDiscountCard(String cardNumber) {
        dialogManager.showDialog(DialogsCommons.alertSimple(
                DialogStyle.WARNING,
                V.L("Dialogs.Attention"),
                V.L("Purchase.ScanDiscountCard.Forbidden"),
            dialogManager::closeDialog));
    }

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
