/*
 * Decides whether a product may be added to the check by running a fixed series of checks and
 * stopping at the first one that fails. The checks run in this order: settlement type and
 * prepayment, a lottery bonus in the check, the tax validation scenario, alcohol excise, EGAIS and
 * sale-time rules, the count of marked items on an autonomous printer, shoes under ENVD, and last,
 * age confirmation. A refusal shows a dialog whose handler reports false through completeDenied,
 * and allowed paths report true through completeAllowed.
 */
package ru.vallera.viki.touch.scenarios.purchase.products.restrictions;

import java.util.Optional;

import org.jetbrains.annotations.Nullable;

import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.catalog.ProductShoesEntity;
import ru.vallera.pos.catalog.ProductSpiritsEntity;
import ru.vallera.pos.catalog.ProductTobaccoEntity;
import ru.vallera.pos.catalog.limits.ProductLimitsService;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.PositionSpiritsEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.SettlementType;
import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.exception.ProductLimitException;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.vallera.pos.settings.AlcoholSettings;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.EgaisSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.edo.EdoSettings;
import ru.vallera.pos.techprocess.TechProcessEvents;
import ru.vallera.utils.EgaisUtils;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.purchase.products.restrictions.ProductRestrictionValidationScenario;
import ru.vallera.viki.core.scenarios.purchase.products.restrictions.TaxValidationScenario;
import ru.vallera.viki.core.scenarios.settings.alcohol.egais.EgaisSettingsScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.DialogImage;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.sale.PurchaseManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.product.ProductHandler;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.Now;

public class ProductRestrictionValidationScenarioImpl implements ProductRestrictionValidationScenario {

    @UI
    private PurchaseManager purchaseManager;
    @UI
    private DialogManager dialogManager;

    private TechProcessEvents tpe;
    private FiscalPrinter fp;
    private CheckService cs;
    private AlcoholSettings alcoSettings;
    private EgaisSettings egaisSettings;
    private EdoSettings edoSettings;
    private CashSettings cashSettings;
    private EgaisBridge egais;
    private ProductLimitsService alcoholService;

    /**
     * Set in executeSynced and cleared by completeAllowed and completeDenied, so the sale-denied
     * event raised on refusal names the product whose dialog was open.
     */
    @Nullable
    private ProductEntity product;

    @Use
    private EgaisSettingsScenario egaisSettingsScenario;
    @Use
    private TaxValidationScenario taxValidationScenario;

    @Override
    public void init() {
        alcoSettings = SettingsManager.getSettings(AlcoholSettings.class);
        egaisSettings = SettingsManager.getSettings(EgaisSettings.class);
        edoSettings = SettingsManager.getSettings(EdoSettings.class);
        cashSettings = SettingsManager.getSettings(CashSettings.class);

        VikiBundleManager.getBeanWhenAvailable(TechProcessEvents.class, (tpe) -> this.tpe = tpe);
        VikiBundleManager.getBeanWhenAvailable(CheckService.class, cs -> this.cs = cs);
        VikiBundleManager.getBeanWhenAvailable(EgaisBridge.class, egb -> this.egais = egb);
        VikiBundleManager.getBeanWhenAvailable(ProductLimitsService.class, alcoholService -> this.alcoholService = alcoholService);
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, printer -> {
            this.fp = printer;
        });
    }

    /**
     * Builds the detail line of the settlement refusal; a non-zero prepayment sum takes precedence
     * over the settlement type in the text.
     */
    private String getSettlementForbidden(PurchaseEntity purchase) {
        if(purchase.getPrepaymentSum()!=0){
            return String.format("Выбран «%s»", V.L("Purchase.Prepayment"));
        }
            return String.format("Выбран способ расчета «%s»", purchase.getSettlementType().getDescription());
    }

    @Override
    public void executeSynced(ProductHandler productHandler) {
        PurchaseEntity purchase = cs.getCheck();
        // An absent check passes; a check with any prepayment, or with a settlement type other
        // than FULL, refuses every new product.
        if (Optional.ofNullable(purchase).map(p -> p.getPrepaymentSum() != 0 || p.getSettlementType() != SettlementType.FULL).orElse(false)) {
            dialogManager.showDialog(DialogsCommons.getErrorGotItBad(V.L("Purchase.AddPosition.SettlementTypeNotFull"), getSettlementForbidden(purchase), this::completeDenied));
            return;
        }

        if (Optional.ofNullable(purchase).map(PurchaseEntity::isLotteryBonus).orElse(false)) {
            dialogManager.showDialog(DialogsPurchase.getSimpleGotItDialogEntity(this::completeDenied, DialogImage.BAD, V.L("Purchase.AddPosition.LotteryBonusExists")));
            return;
        }

        product = productHandler.getProduct();

        // An empty result from the tax scenario counts as a refusal, the same as false.
        if (!taxValidationScenario.runWith(product).orElse(false)) {
            completeDenied();
            return;
        }

        if (productHandler.getProduct() instanceof ProductSpiritsEntity) {
            ProductSpiritsEntity spiritProduct = (ProductSpiritsEntity) productHandler.getProduct();
            // Excise-marked alcohol needs sale registration enabled in the EGAIS settings. The
            // dialog offers a jump to those settings only when that scenario is available now;
            // otherwise it gets null for that action.
            if (spiritProduct.isNeedExciseMark() && !egaisSettings.isUseSaleRegistration()) {
                dialogManager.showDialog(DialogsPurchase.alertMarkedExciseNotActive(
                        V.L("Purchase.SpiritExciseForbidden"),
                        V.L("Purchase.SpiritExciseForbidden.On"),
                        DialogImage.ALCO,
                        this::completeDenied,
                        egaisSettingsScenario.isAvailableNow().isAvailable() ? this::goToEgaisSettings : null
                ));
                return;
            }

            // With registration active on the bridge, marked alcohol also needs the UTM and the
            // requisites configured, and the UTM is checked first.
            if (egais.isUseSaleRegistration() && spiritProduct.isNeedExciseMark()) {
                if (!egais.isUTMConfigured()) {
                    dialogManager.showDialog(DialogsPurchase.alertUTMNotConfigured(this::completeDenied));
                    return;
                }

                if (!egais.isRequisitesConfigured()) {
                    dialogManager.showDialog(DialogsPurchase.alertRequisitesNotConfigured(this::completeDenied));
                    return;
                }
            }


            // Sale-time limits apply to sales only, not refunds. A temporary position carries the
            // product's alcoholic content, volume and price, so the limits service judges it
            // through the same checkSaleAvailable call used for positions in a check.
            if (!productHandler.isRefund() && alcoSettings.isValidateTime()) {
                try {
                    PositionSpiritsEntity positionSpiritsEntity = new PositionSpiritsEntity();
                    positionSpiritsEntity.setAlcoholicContent(spiritProduct.getAlcoholicContent());
                    positionSpiritsEntity.setVolume(spiritProduct.getVolume());
                    positionSpiritsEntity.setPriceEnd(spiritProduct.getPrice().getPrice());
                    alcoholService.checkSaleAvailable(positionSpiritsEntity);
                } catch (ProductLimitException e) {
                    tpe.eventAttemptSaleDeniedGoods(spiritProduct);
                    dialogManager.showDialog(DialogsPurchase.alertTimeRestriction(e.getLimit(), this::completeDenied));
                    return;
                }
            }
        }

        if(!(productHandler.getProduct() instanceof ProductSpiritsEntity) && productHandler.getProduct().isMarked()) {
            // Applies only to non-alcohol marked products on an autonomous printer. It counts
            // positions with a non-null excise barcode that EgaisUtils.nonExcise accepts and
            // refuses at 10 or more: 9 such positions allow a tenth, while 10 block an eleventh.
            if (fp.getInfo().isAutonomic() && purchase != null && purchase.getPositions().stream().filter(pos -> pos.getExciseBarcode() != null && EgaisUtils.nonExcise(pos.getExciseBarcode())).count() >= 10) {
                dialogManager.showDialog(DialogsPurchase.alertErrorOnAddProduct(V.L("Purchase.AutonomicMarkedCount"), this::completeDenied));
                return;
            }

        }

        // Shoes are refused whenever the default tax mode is ENVD, whatever the check holds.
        if (productHandler.getProduct() instanceof ProductShoesEntity && cashSettings.getDefaultTaxMode() == TaxMode.ENVD) {
            dialogManager.showDialog(DialogsPurchase.alertErrorOnAddProduct(V.L("Purchase.ShoesENVDForbidden"), this::completeDenied));
            return;
        }


        // Refunds skip the age prompt, and so does a check where age was already confirmed. That
        // confirmation is kept in the purchase manager, so it covers later products too.
        if (productHandler.isRefund() || purchaseManager.isAgeConfirmed()) {
            completeAllowed();
            return;
        }

        // Age prompts can be switched off per category: alcohol through the alcohol settings,
        // tobacco through the EDO settings.
        if ((product instanceof ProductSpiritsEntity && !alcoSettings.isValidateAge())
                || (product instanceof ProductTobaccoEntity && !edoSettings.isValidateAge())) {
            completeAllowed();
            return;
        }
        // Only a product with a minimum age triggers the prompt. The date shown is now minus
        // minAge years minus one day, in the dotted day-month-year pattern; for minAge 18 it is
        // the day before the same date 18 years ago.
        if (Optional.ofNullable(product).filter(p -> p.getMinAge() != null).isPresent()) {
            dialogManager.showDialog(
                    DialogsPurchase.alertAgeRestriction(
                            Now.localDateTime().minusYears(product.getMinAge()).minusDays(1).format(Pattern.DDMMYYYY_dots.formatter()),
                            confirmed -> {
                                // A stored confirmation lets later additions pass at the
                                // refund/confirmed check above without another prompt.
                                if (confirmed) {
                                    purchaseManager.setAgeConfirmed(true);
                                    completeAllowed();
                                } else {
                                    completeDenied();
                                }
                            }
                    )
            );
        } else {
            completeAllowed();
        }

    }

    private void completeAllowed() {
        product = null;
        completeScenario(true);
    }

    /**
     * Raises the sale-denied event for the stored product before clearing it, then reports false.
     */
    private void completeDenied() {
        tpe.eventAttemptSaleDeniedGoods(product);
        product = null;
        completeScenario(false);
    }

    /**
     * Opens the EGAIS settings scenario and reports false, so the product is not added.
     */
    private void goToEgaisSettings() {
        egaisSettingsScenario.run();
        completeScenario(false);
    }

}
