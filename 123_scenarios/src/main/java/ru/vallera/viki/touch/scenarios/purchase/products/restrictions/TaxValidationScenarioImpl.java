/*
 * Checks that the fiscal printer supports the tax rates in use, either for one product or, when
 * given null, for every position of the current check. Rates with an id of 6 or higher are tested
 * with the printer's isTaxCompatible, and lower ids pass. An incompatible rate shows an alert that
 * reports false. On a printer whose model isVikiPrint, with the update scenario available, the
 * alert also offers an update that reruns the same validation afterwards.
 */
package ru.vallera.viki.touch.scenarios.purchase.products.restrictions;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.purchase.products.restrictions.TaxValidationScenario;
import ru.vallera.viki.core.scenarios.settings.update.UpdateSettingsScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.DialogImage;
import ru.vallera.viki.gwt.core.client.dto.DialogStyle;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

public class TaxValidationScenarioImpl implements TaxValidationScenario {

    private FiscalPrinter fp;
    private CheckService cs;

    @UI
    private DialogManager dialogManager;

    @Use
    private UpdateSettingsScenario updateSettingsScenario;

    @Override
    public void init() {
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, printer -> this.fp = printer);
        VikiBundleManager.getBeanWhenAvailable(CheckService.class, cs -> this.cs = cs);
    }

    @Override
    public void executeSynced(ProductEntity product) {
        if (product != null) {
            doValidate(product);
        } else {
            // With no open check the list is empty, and noneMatch on an empty list is true, so
            // validation passes.
            doValidate(Optional.ofNullable(cs.getCheck())
                    .map(PurchaseEntity::getPositions)
                    .orElse(Collections.emptyList())
            );
        }
    }

    private void doValidate(List<PositionEntity> positions) {
        // Uses the same cut-off as the single-product variant: a check whose highest tax id is 5
        // passes here, while one holding a 6 goes on to the printer check.
        if (positions.stream().noneMatch(p -> p.getTax().getId() > 5)) {
            completeScenario(true);
            return;
        }

        if (positions.stream().anyMatch(p -> !fp.getInfo().isTaxCompatible(p.getTax()))) {
            // The whole check is described by one fixed phrase rather than by the names of the
            // failing rates.
            showNeedUpdate(
                    "новыми ставками НДС",
                    fp.getInfo().getFiscalModel().isVikiPrint() &&
                            updateSettingsScenario.isAvailableNow().isAvailable() ? () -> doUpdate(positions) : null
            );
            return;
        }

        completeScenario(true);
    }

    private void doValidate(ProductEntity product) {
        // A product with tax id 5 passes at once; id 6 and above must be accepted by
        // isTaxCompatible.
        if (product.getTax().getId() < 6) {
            completeScenario(true);
            return;
        }

        if (!fp.getInfo().isTaxCompatible(product.getTax())) {
            showNeedUpdate(
                    product.getTax().getDescription(),
                    fp.getInfo().getFiscalModel().isVikiPrint() &&
                            updateSettingsScenario.isAvailableNow().isAvailable() ? () -> doUpdate(product) : null
            );
            return;
        }

        completeScenario(true);
    }

    private void doUpdate(ProductEntity product) {
        // After the update the same validation runs again, so a rate that is still incompatible
        // opens the alert once more.
        updateSettingsScenario.runWith(true);
        doValidate(product);
    }

    private void doUpdate(List<PositionEntity> positions) {
        updateSettingsScenario.runWith(true);
        doValidate(positions);
    }

    private void showNeedUpdate(String hint, Runnable onResolve) {
        // A non-null onResolve means an update can be offered, so the alert uses WARNING style;
        // without one it uses ALERT. Its other action reports false.
        dialogManager.showDialog(
                DialogsPurchase.alertNotSupportNewTax(
                        onResolve != null ? DialogStyle.WARNING : DialogStyle.ALERT,
                        V.L("Purchase.AddPosition.TaxValidation.WrongFirmware", hint),
                        V.L("Purchase.AddPosition.TaxValidation.WrongFirmware.Update"),
                        DialogImage.PRINTER,
                        V.L("Common.Buttons.Update"),
                        () -> completeScenario(false),
                        onResolve
                )
        );
    }

}
