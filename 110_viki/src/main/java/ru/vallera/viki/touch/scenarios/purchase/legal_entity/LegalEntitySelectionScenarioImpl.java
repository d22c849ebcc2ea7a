/*
 * Lets the cashier set, change or remove the buyer legal entity attached to the current check.
 * With no check the scenario ends at once. With no INN on the check it goes straight to the search
 * scenario. Otherwise it offers change or delete in a list dialog. A chosen entity is written to
 * the purchase through CheckService, and the purchase screen label is updated to match.
 */
package ru.vallera.viki.touch.scenarios.purchase.legal_entity;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.purchase.legal_entity.DaDataSearchParam;
import ru.vallera.viki.core.scenarios.purchase.legal_entity.DaDataSearchScenario;
import ru.vallera.viki.core.scenarios.purchase.legal_entity.LegalEntitySelectionScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.DialogImage;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase;
import ru.vallera.viki.gwt.entities.dialog.listbox.ListBoxBuilder;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.sale.PurchaseManager;
import ru.vallera.viki.lang.V;

public class LegalEntitySelectionScenarioImpl implements LegalEntitySelectionScenario {

    private CheckService checkService;
    @UI
    private DialogManager dialogManager;
    @UI
    private PurchaseManager purchaseManager;

    @Use
    private DaDataSearchScenario daDataSearchScenario;

    @Override
    public void init() {
        VikiBundleManager.getBeanWhenAvailable(CheckService.class, it -> checkService = it);
    }

    @Override
    public void executeSynced(String place) {
        PurchaseEntity purchase = checkService.getCheck();
        // Without an open check there is nothing to attach an entity to.
        if (purchase == null) {
            completeScenarioVoidResult();
            return;
        }
        if (purchase.getLegalEntityInn() == null) {
            upsertLegalEntity(place);
            return;
        }
        // The dialog is titled with the current entity's description, and its close action ends
        // the scenario without changes.
        dialogManager.showDialog(ListBoxBuilder.of(purchase.getLegalEntityDescription())
            .close(this::completeScenarioVoidResult)
            .actions(Arrays.asList(
                new DialogServerAction(() -> upsertLegalEntity(place), V.L("Purchase.ChangeLegalEntity")),
                new DialogServerAction(this::deleteLegalEntity, V.L("Purchase.DeleteLegalEntity"))
            ))
            .build()
        );
    }

    private void upsertLegalEntity(String place) {
        // The check service is passed on, so the search can use the local store and save into it.
        daDataSearchScenario.runWith(new DaDataSearchParam(place, checkService)).ifPresent(
            legalEntity -> {
                PurchaseEntity purchase = checkService.getCheck();
                // The INN and name are trimmed, and blanks become null. The name is cut to 128
                // characters, the same limit as the name input in AddLegalEntityScenarioImpl. A
                // null name stays null.
                checkService.updatePurchaseEntity(purchase
                    .setLegalEntityInn(StringUtils.trimToNull(legalEntity.getInn()))
                    .setLegalEntityName(StringUtils.substring(StringUtils.trimToNull(legalEntity.getName()), 0, 128))
                );
                // The label is cleared when the chosen entity had no INN, for example the blank
                // entity returned by the Delete action in AddLegalEntityScenarioImpl.
                purchaseManager.setLegalEntity(purchase.getLegalEntityInn() != null
                    ? purchase.getLegalEntityDescription()
                    : null);
            }
        );
        // Completes with a void result whether or not an entity was chosen.
        completeScenarioVoidResult();
    }

    private void deleteLegalEntity() {
        PurchaseEntity purchase = checkService.getCheck();
        // The purchase is read before the dialog opens, and the confirm callback updates that same
        // object.
        dialogManager.showDialog(
            DialogsPurchase.warnConfirmation(
                DialogImage.BAD,
                V.L("Common.Buttons.Delete"),
                V.L("Purchase.RemoveLegalEntity", new Object[]{purchase.getLegalEntityDescription()}),
                null,
                () -> {
                    checkService.updatePurchaseEntity(
                        purchase
                            .setLegalEntityInn(null)
                            .setLegalEntityName(null)
                    );
                    // The INN was just set to null, so this clears the label.
                    purchaseManager.setLegalEntity(purchase.getLegalEntityInn() != null
                        ? purchase.getLegalEntityDescription()
                        : null);
                    completeScenarioVoidResult();
                }
                , this::completeScenarioVoidResult
            )
        );
    }
}
