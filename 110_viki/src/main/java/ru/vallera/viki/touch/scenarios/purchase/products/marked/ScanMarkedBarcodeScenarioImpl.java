/*
 * Demands a marking code for a marked product being added to a purchase, then completes the
 * scenario with that product carrying the code, or with a void result when the flow is abandoned.
 * `executeSynced` saves the product, the refund flag and the skip permission in fields. It then
 * looks for a usable code on the product, in the current check or among the product's barcodes; if
 * none is found, it shows a dialog and waits for a scan. The scan comes back through
 * `onMarkedBarcode` or `onIsNotExciseBarcode`. Those callbacks reject duplicates, may verify the
 * code with the hub, and let `complete` decide which product the code belongs to. Because the
 * callbacks read the saved fields, they depend on `executeSynced` having run first.
 */
package ru.vallera.viki.touch.scenarios.purchase.products.marked;

import java.util.Collections;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.CashException;
import ru.vallera.pos.catalog.BarcodeEntity;
import ru.vallera.pos.catalog.CatalogService;
import ru.vallera.pos.catalog.ProductClothesEntity;
import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.catalog.ProductMarkedEntity;
import ru.vallera.pos.catalog.ProductShoesEntity;
import ru.vallera.pos.catalog.ProductTobaccoEntity;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.edo.EdoSettings;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.purchase.products.errors.ErrorOnAddProductScenario;
import ru.vallera.viki.core.scenarios.purchase.products.errors.NotFoundProductParams;
import ru.vallera.viki.core.scenarios.purchase.products.errors.NotFoundProductScenario;
import ru.vallera.viki.core.scenarios.purchase.products.tobacco.ScanMarkedBarcodeScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.sale.PurchaseManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.product.ProductHandler;
import ru.cynelin.edo.EdoUtils;
import ru.cynelin.edo.MarkCodeType;
import ru.cynelin.edo.ParsedExciseBarcode;
import ru.cynelin.edo.cis.Status;
import ru.cynelin.start.server.hub.HubServerBridge;
import ru.cynelin.start.server.hub.HubServerException;
import ru.cynelin.start.server.hub.domain.CISInfo;

public class ScanMarkedBarcodeScenarioImpl implements ScanMarkedBarcodeScenario {

    @UI
    private DialogManager dialogManager;

    @UI
    private PurchaseManager purchaseManager;

    @Use
    private NotFoundProductScenario notFoundProductScenario;
    @Use
    private ErrorOnAddProductScenario errorOnAddProductScenario;

    /**
     * Current product; `findOtherProduct` may replace it when the scanned code belongs to a
     * different marked product.
     */
    private ProductEntity product;
    private CatalogService catalog;
    private CheckService cs;
    private HubServerBridge hub;
    private FiscalPrinter fp;
    private EdoSettings edoSettings;
    private CashSettings cashSettings;
    /**
     * Set on every execution that reaches the code search, and read later by the dialog callbacks.
     */
    private boolean isRefund;
    private boolean canSkipMarkCodeScan;

    @Override
    public void init() {
        // Services arrive asynchronously through these callbacks; the settings are read
        // immediately.
        VikiBundleManager.getBeanWhenAvailable(CheckService.class, t -> cs = t);
        VikiBundleManager.getBeanWhenAvailable(CatalogService.class, it -> catalog = it);
        VikiBundleManager.getBeanWhenAvailable(HubServerBridge.class, it -> hub = it);
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, it -> fp = it);
        edoSettings = SettingsManager.getSettings(EdoSettings.class);
        cashSettings = SettingsManager.getSettings(CashSettings.class);
    }

    @Override
    public void executeSynced(ProductHandler productHandler) {
        // A product that is not marked needs no code, so the scenario ends with a void result.
        if (!productHandler.getProduct().isMarked()) {
            completeScenarioVoidResult();
            return;
        }
        product = productHandler.getProduct();
        // In packaging mode the product completes as is, without asking for a code.
        if (productHandler.isPackaging()) {
            completeScenario(product);
            return;
        }

        isRefund = productHandler.isRefund();
        // The skip permission is chosen by product category; any category other than tobacco or
        // shoes uses the "other" setting.
        if (product instanceof ProductTobaccoEntity) {
            canSkipMarkCodeScan = edoSettings.isCanSkipMarkCodeScanTobacco();
        } else if (product instanceof ProductShoesEntity) {
            canSkipMarkCodeScan = edoSettings.isCanSkipMarkCodeScanShoes();
        } else {
            canSkipMarkCodeScan = edoSettings.isCanSkipMarkCodeScanOther();
        }

        PurchaseEntity check = cs.getCheck();
        String barcode = product.getExciseBarcode();
        // A code already set on the product skips the search and goes straight to
        // `onMarkedBarcode`.
        if (barcode == null) {
            if (check != null) {
                // For a product with partial content, the code is reused from a same-item position
                // that is not yet used up. For example, a position with content 20 and partial
                // amount 5 qualifies. This path calls `complete` directly, so the duplicate and
                // hub checks in `onMarkedBarcode` do not apply.
                if (product.getPartialContent() != null) {
                    barcode = check.getPositions().stream()
                            .filter(p -> StringUtils.equals(p.getItem(), product.getItem())
                                    && p.getPartialAmount() != null
                                    && p.getPartialContent() != null
                                    && p.getPartialAmount().intValue() < p.getPartialContent().intValue())
                            .map(PositionEntity::getExciseBarcode)
                            .filter(Objects::nonNull)
                            .findFirst().orElse(null);
                    if (barcode != null) {
                        complete(barcode, ParsedExciseBarcode.of(barcode));
                        return;
                    }
                } else {
                    // Otherwise the code is taken from a same-item position whose code passes the
                    // marked-EAN test, and it still goes through `onMarkedBarcode`.
                    barcode = check.getPositions().stream()
                            .filter(p -> StringUtils.equals(p.getItem(), product.getItem()) && ParsedExciseBarcode.isMarkedEanBarcode(p.getExciseBarcode()))
                            .map(PositionEntity::getExciseBarcode)
                            .filter(Objects::nonNull)
                            .findFirst()
                            .orElse(null);
                }
            }
            // Last resort: the product's own barcodes, keeping entries flagged as barcodes that
            // pass the marked-EAN test.
            if (barcode == null) {
                barcode = product.getBarcodes().stream()
                        .filter(BarcodeEntity::isBarcode)
                        .map(BarcodeEntity::getBarCode)
                        .filter(ParsedExciseBarcode::isMarkedEanBarcode)
                        .findFirst()
                        .orElse(null);
            }
        }
        // A refund can always skip the scan, whatever the category setting allowed.
        canSkipMarkCodeScan = canSkipMarkCodeScan || isRefund;
        if (barcode != null) {
            onMarkedBarcode(barcode);
        } else {
            // The first dialog action leaves the flow through `checkPurchaseAndComplete`. The skip
            // action exists only when skipping is allowed; it makes the position collapsible and
            // its quantity editable, then completes with the product without a code.
            dialogManager.showDialog(
                    DialogsPurchase.warnRequiredMarkedExcise(
                            product.getName(),
                            product.getDiscriminator(),
                            isRefund ? V.L("Purchase.AddPosition.MarkCodeAbsent") : V.L("Common.Buttons.Skip"),
                            this::checkPurchaseAndComplete,
                            canSkipMarkCodeScan ? () -> {
                                productHandler.setCollapsible(true);
                                productHandler.setCanChangeQuantity(true);
                                completeScenario(product);
                            } : null
                    ));
        }
    }

    /**
     * True only for a shoes product whose code parses and is flagged as simple marking; the
     * Optional covers a null parse result.
     */
    private boolean isShoesSimpleMarkingExcise(String barcode) {
        return product instanceof ProductShoesEntity && Optional.ofNullable(ParsedExciseBarcode.of(barcode)).map(ParsedExciseBarcode::isShoesSimpleMarkingExcise).orElse(false);
    }

    @Override
    public void onMarkedBarcode(String exciseBarcode) {
        ParsedExciseBarcode parsedExcise = ParsedExciseBarcode.of(exciseBarcode);
        // Shoes and tobacco accept only DataMatrix codes; any other type goes to the not-excise
        // dialog.
        if (parsedExcise.getMarkCodeType() != MarkCodeType.DataMatrix && (product instanceof ProductShoesEntity || product instanceof ProductTobaccoEntity)) {
            onIsNotExciseBarcode(exciseBarcode);
            return;
        }
        PurchaseEntity check = cs.getCheck();
        // Duplicate checks apply only to products without partial content, because partial
        // products share one code across several positions, as `executeSynced` shows.
        if (product.getPartialContent() == null) {
            // A code already present in this check is rejected, and the dialog closes the flow.
            if (EdoUtils.isExciseExistsInPurchase(check, parsedExcise.getBarcode())) {
                dialogManager.showDialog(DialogsPurchase.alertMarkedExciseAlreadyScan(product.getName(), product.getDiscriminator(), this::checkPurchaseAndComplete));
                return;
            }
            // When the check service refuses the code, the dialog can still let the user proceed.
            // Proceeding still runs the hub verification before `complete`.
            if (!cs.isAllowMarked(parsedExcise, isRefund)) {
                dialogManager.showDialog(
                        DialogsPurchase.alertMarkedExciseAlreadyScanInOtherPurchase(
                                product.getName(),
                                product.getDiscriminator(),
                                isRefund,
                                this::checkPurchaseAndComplete,
                                () -> {
                                    if (requestCisInfo(exciseBarcode, parsedExcise)) {
                                        complete(exciseBarcode, parsedExcise);
                                    }
                                }
                        ));
                return;
            }
        }
        // In the normal case, completion happens only if verification passes; otherwise the error
        // dialog's actions decide what happens next.
        if (requestCisInfo(exciseBarcode, parsedExcise)) {
            complete(exciseBarcode, parsedExcise);
        }
    }

    /**
     * Returns true to proceed. Returns false after showing an error dialog whose buttons then
     * either end the flow or complete anyway.
     */
    private boolean requestCisInfo(String exciseBarcode, ParsedExciseBarcode parsedExcise) {
        try {
            // The hub is queried only for DataMatrix codes, with the check setting enabled and
            // license state 5 active; in every other case verification passes without a request.
            if (parsedExcise.getMarkCodeType() != MarkCodeType.DataMatrix) {
                return true;
            }
            if (!edoSettings.isCheckMarkCodeOnSale()) {
                return true;
            }
            if (!fp.getLicenseState(5).isActive()) {
                return true;
            }
            dialogManager.showSpinner(V.L("Purchase.AddPosition.Request"));
            // One code is sent and only the first result is used; no result counts as a pass.
            CISInfo cisInfo = hub.cisInfo(Collections.singletonList(parsedExcise.getCheckString())).stream().findFirst().orElse(null);
            if (cisInfo != null) {
                // An owner mismatch is raised only when both INNs are known. Spaces in the owner
                // name become non-breaking spaces inside the message.
                if (cisInfo.getOwnerInn() != null && cashSettings.getShopINN() != null && !cisInfo.getOwnerInn().equals(cashSettings.getShopINN())) {
                    throw new CashException(String.format(
                            V.L("Purchase.AddPosition.Error.WrongINN"),
                            StringUtils.replaceChars(cisInfo.getOwnerName(), ' ', '\u00A0'),
                            cisInfo.getOwnerInn()));
                }
                // A null status passes. A refund needs RETIRED or WITHDRAWN; a sale needs
                // INTRODUCED or INTRODUCED_RETURNED.
                if (cisInfo.getStatus() != null) {
                    if (isRefund) {
                        if (cisInfo.getStatus() != Status.RETIRED && cisInfo.getStatus() != Status.WITHDRAWN) {
                            throw new CashException(String.format(
                                    V.L("Purchase.AddPosition.Error.WrongStatus.Refund"),
                                    cisInfo.getStatus().getDescription(),
                                    Status.RETIRED.getDescription()));
                        }
                    } else {
                        if (cisInfo.getStatus() != Status.INTRODUCED && cisInfo.getStatus() != Status.INTRODUCED_RETURNED) {
                            throw new CashException(String.format(
                                    V.L("Purchase.AddPosition.Error.WrongStatus.Sale"),
                                    cisInfo.getStatus().getDescription(),
                                    Status.INTRODUCED.getDescription(),
                                    Status.INTRODUCED_RETURNED.getDescription()));
                        }
                    }
                }
            }
            return true;
        } catch (HubServerException | CashException e) {
            if (edoSettings.isCanSkipCheckMarkCodeOnSale()) {
                dialogManager.showDialog(DialogsCommons.getErrorGotItOrSkip(
                        V.L("Dialogs.Attention"),
                        e.getMessage(),
                        this::checkPurchaseAndComplete,
                        () -> complete(exciseBarcode, parsedExcise)));
            } else {
                dialogManager.showDialog(DialogsCommons.getErrorGotItBad(V.L("Dialogs.Attention"), e.getMessage(), this::checkPurchaseAndComplete));
            }
            return false;
        }
    }

    /**
     * Decides whether the code attaches to the current product or triggers a catalogue lookup; the
     * first matching branch wins. Fur codes on clothes always attach, and tobacco also requires
     * license state 8.
     */
    private void complete(String exciseBarcode, ParsedExciseBarcode parsedExcise) {
        if (product.getPartialContent() != null) {
            completeWithScannedMarkedBarcode(parsedExcise);
        } else if (product instanceof ProductShoesEntity && parsedExcise.isShoes() && edoSettings.isSkipFoundShoesProductByExcise()) {
            completeWithScannedMarkedBarcode(parsedExcise);
        } else if (product instanceof ProductTobaccoEntity
                && parsedExcise.isTobacco()
                && edoSettings.isSkipFoundTobaccoProductByExcise()
                && fp.getLicenseState(8).isActive()) {
            completeWithScannedMarkedBarcode(parsedExcise);
        } else if (product instanceof ProductClothesEntity && (parsedExcise.isFurs() || edoSettings.isSkipFoundOtherProductByExcise())) {
            completeWithScannedMarkedBarcode(parsedExcise);
        } else if (isShoesSimpleMarkingExcise(exciseBarcode)) {
            if (product.getBarcodes().stream().anyMatch(b -> StringUtils.equals(b.getBarCode(), parsedExcise.getEan()))) {
                completeWithScannedMarkedBarcode(parsedExcise);
            } else {
                ProductEntity foundedProduct = catalog.processBarcode(parsedExcise.getBarcode());
                if (foundedProduct != null && foundedProduct.equals(product)) {
                    findOtherProduct(foundedProduct, parsedExcise);
                } else {
                    completeWithScannedMarkedBarcode(parsedExcise);
                }
            }
        } else if (product.getBarcodes().stream().anyMatch(b -> StringUtils.equals(b.getBarCode(), parsedExcise.getEan()))) {
            completeWithScannedMarkedBarcode(parsedExcise);
        } else {
            ProductEntity foundedProduct = catalog.processBarcode(parsedExcise.getBarcode());
            findOtherProduct(foundedProduct, parsedExcise);
        }
    }

    /**
     * The parameter shadows the field, so `this.product` is the field. A found marked product
     * becomes the current product. A found unmarked product raises the add-error scenario and
     * completes with a void result.
     */
    private void findOtherProduct(ProductEntity product, ParsedExciseBarcode parsedExcise) {
        if (product != null) {
            if (product.isMarked()) {
                this.product = product;
                completeWithScannedMarkedBarcode(parsedExcise);
            } else {
                errorOnAddProductScenario.runWith(new Exception(V.L("Purchase.AddPosition.Error.NonMarkedCode")));
                completeScenarioVoidResult();
            }
        } else {
            // With no found product, the code attaches to the current product if one is set.
            if (this.product != null) {
                completeWithScannedMarkedBarcode(parsedExcise);
            } else {
                // Assigns the parameter, not the field. The not-found scenario, run with the
                // code's EAN, returns a product that is checked again recursively.
                product = notFoundProductScenario.runWith(NotFoundProductParams.byBarcode(parsedExcise.getEan())).orElse(null);
                if (product != null) {
                    findOtherProduct(product, parsedExcise);
                } else {
                    completeScenarioVoidResult();
                }
            }
        }
    }

    /**
     * Mutates the product by storing the code and, for marked entities, the maximum retail price
     * parsed from it, then completes with the product.
     */
    private void completeWithScannedMarkedBarcode(ParsedExciseBarcode parsedExcise) {
        product.setExciseBarcode(parsedExcise.getBarcode());
        if (product instanceof ProductMarkedEntity) {
            ((ProductMarkedEntity) product).setMaxRetailPrice(parsedExcise.getMaxRetailPrice());
        }
        completeScenario(product);
    }

    @Override
    public void onIsNotExciseBarcode(String barcode) {
        // Uses the same button pattern as the missing-code dialog. The label and skip action
        // depend on the values saved by the last `executeSynced`, and skipping completes with the
        // product without a code.
        dialogManager.showDialog(
                DialogsPurchase.alertExciseNotMarkedBarcode(
                        product.getName(),
                        product.getDiscriminator(),
                        isRefund ? V.L("Purchase.AddPosition.MarkCodeAbsent") : V.L("Common.Buttons.Skip"),
                        this::checkPurchaseAndComplete,
                        canSkipMarkCodeScan ? () -> completeScenario(product) : null
                ));
    }

    private void checkPurchaseAndComplete() {
        // When there is no open check, the purchase is completed through the purchase manager
        // before the void result is sent.
        if (cs.getCheck() == null) {
            purchaseManager.doPurchaseComplete();
        }
        completeScenarioVoidResult();
    }
}
