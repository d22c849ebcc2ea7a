/*
 * Shows a card dialog where the cashier enters a buyer's INN and name, prefilled from the current
 * check. On Save the inputs are validated, the name is filled in from the local store and the
 * suggestion service, the entity is saved and the scenario completes with it. Delete completes
 * with an empty LegalEntity. The search button and the close action complete with a void result.
 * executeSynced reads checkService, which init sets only once the bean becomes available.
 */
package ru.vallera.viki.touch.scenarios.purchase.legal_entity;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.LegalEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.viki.core.scenarios.purchase.legal_entity.AddLegalEntityScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.CardInputDialogInfo;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardLayout;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.dialog.card.CardBorderInput;
import ru.vallera.viki.gwt.entities.dialog.card.CardButton;
import ru.vallera.viki.gwt.entities.dialog.card.CardGroup;
import ru.vallera.viki.gwt.entities.dialog.card.CardInputDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.card.CardValidator;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.keyboard.KeyboardFactory;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.cynelin.start.server.dadata.DaDataBridge;
import ru.cynelin.start.server.dadata.domain.Suggestion;
import ru.cynelin.utils.validators.InnValidator;

public class AddLegalEntityScenarioImpl implements AddLegalEntityScenario {

    private static final Logger log = LoggerFactory.getLogger(AddLegalEntityScenarioImpl.class);

    @UI
    private DialogManager dialogManager;
    private CheckService checkService;
    private DaDataBridge dadataService;

    /**
     * Per-run dialog state: executeSynced overwrites these fields and validateAndComplete reads
     * the inputs and the dialog back.
     */
    private CardInputDialogEntity dialog;
    private PurchaseEntity purchase;
    private CardBorderInput edtInn;
    private CardBorderInput edtName;

    @Override
    public void init() {
        // Beans arrive through callbacks, so these fields stay null until the bundle manager
        // supplies them.
        VikiBundleManager.getBeanWhenAvailable(CheckService.class, it -> checkService = it);
        VikiBundleManager.getBeanWhenAvailable(DaDataBridge.class, it -> dadataService = it);
    }

    @Override
    public void executeSynced() {
        purchase = checkService.getCheck();

        edtInn = new CardBorderInput(V.L("Common.Inn"), KeyboardFactory.integerKeyboard(12));
        // The required check and InnValidator are chained on one validator, so CardValidator.valid
        // in validateAndComplete fails if either rule fails.
        edtInn.init(purchase.getLegalEntityInn())
            .required("ИНН не должен быть пустым");
        edtInn.getValidator()
            .and(InnValidator::validate, "Неверный ИНН");

        // Completing with a void result here hands control back to DaDataSearchScenarioImpl, which
        // re-shows its search screen when this scenario returns no entity.
        CardButton btnSearch = new CardButton(new DialogServerAction(new DialogActionInfo()
            .setSkin(UISkins.SEARCH_BUTTON), this::completeScenarioVoidResult));

        CardGroup pnlInn = new CardGroup(CardGroup.Type.FLOW).addItems(edtInn, btnSearch);

        edtName = new CardBorderInput(V.L("Common.Title"), KeyboardFactory
            .stringKeyboard(KeyboardLayout.RU, 128));
        edtName.init(purchase.getLegalEntityName());

        dialog = new CardInputDialogEntity(
            new CardInputDialogInfo()
                .setHeader("Введите данные покупателя")
                .setAdditionalStyle("edit-customer"))
            .setLeftAction(new DialogServerAction(this::delete, V.L("Common.Buttons.Delete")))
            .setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Save"))
                .setSkin(UISkins.BUTTON_BLUE), this::validateAndComplete, false))
            .setCloseAction(new DialogServerAction(this::completeScenarioVoidResult))
            .addItems(pnlInn, edtName);
        dialogManager.showDialog(dialog);
        // Focus is set after showDialog so that the first input of the displayed dialog receives
        // it.
        dialog.focusFirst();
    }

    private void delete() {
        // Completes with a blank entity instead of a void result, so the caller gets a result and
        // does not return to the search screen.
        completeScenario(new LegalEntity());
    }

    private void validateAndComplete() {
        // When validation fails nothing is done and the dialog stays open.
        if (CardValidator.valid(dialog.getItems())) {
            @Nullable String kpp = null;
            @Nullable String dbName = null;
            @Nullable String ddName = null;
            @Nullable String address = null;
            String inn = edtInn.getResult();
            String name = edtName.getResult();

            // The local record is used only as a fallback source for the name.
            LegalEntity legalEntity = checkService.getLegalEntityByInn(inn);
            if (legalEntity != null) {
                dbName = legalEntity.getName();
            }

            // A failed suggestion request is logged and ignored, leaving kpp, ddName and address
            // null.
            try {
                Suggestion suggestion = dadataService.requestSuggestionByInn(inn);
                ddName = suggestion != null ? suggestion.getShortName() : null;
                kpp = suggestion != null ? suggestion.getKpp() : null;
                address = suggestion != null ? suggestion.getAddress() : null;
            } catch (Exception e) {
                log.warn("Can't request legal entity data by INN '{}' in DaData service", inn, e);
            }
            // The typed name is kept only if it is not blank and no suggestion name came back. For
            // example, with "Shop" typed, no suggestion and "Shop LLC" stored, it stays "Shop". If
            // the suggestion gives "ACME", the name becomes "ACME". If the name is blank and there
            // is no suggestion, the stored name is used.
            if (StringUtils.isBlank(name) || ddName != null) {
                name = StringUtils.defaultIfBlank(ddName, dbName);
            }
            // With no name from any source, nothing is saved, but the scenario still completes
            // with a null name.
            if (name != null) {
                checkService.saveLegalEntity(inn, kpp, name, address);
            }
            completeScenario(new LegalEntity(inn, kpp, name, address));
        }
    }
}
