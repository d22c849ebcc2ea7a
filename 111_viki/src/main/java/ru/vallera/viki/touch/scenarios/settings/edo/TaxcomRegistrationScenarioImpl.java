package ru.vallera.viki.touch.scenarios.settings.edo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.viki.core.scenarios.settings.edo.TaxcomRegistrationScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.DialogImage;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.cynelin.edo.EdoModule;
import ru.cynelin.start.server.hub.domain.edo.EdoNeedRegisterException;

/**
 * Registration of the selected Rutoken certificate at the EDO operator: the user registers the
 * certificate with the operator, then the module logs in again with it. Completes with true once
 * the operator accepts the certificate, false when the user gives up.
 */
public class TaxcomRegistrationScenarioImpl implements TaxcomRegistrationScenario {
    private final Logger log = LoggerFactory.getLogger(getClass());
    private EdoModule edoModule;

    @UI
    private DialogManager dialogs;

    @Override
    public void init() {
        VikiBundleManager.getBeanWhenAvailable(EdoModule.class, obj -> edoModule = obj);
    }

    @Override
    public void executeSynced() {
        dialogs.showDialog(DialogsCommons.warnConfirmation(
                DialogImage.BAD,
                V.L("Common.Buttons.Repeat"),
                V.L("Edo.Acceptance.Registration"),
                V.L("Settings.EDO.Registration.Description", edoModule.getPlugin().getReadableName()),
                this::checkRegistration,
                () -> completeScenario(false)
        ));
    }

    /**
     * The token is dropped, so the plugin logs in again with the certificate and reads the account;
     * an operator that still does not know the certificate asks for registration again.
     */
    private void checkRegistration() {
        try {
            dialogs.showSpinner(V.L("Settings.EDO.ReadingOwnInfo"));
            edoModule.resetToken();
            completeScenario(true);
        } catch (EdoNeedRegisterException e) {
            executeSynced();
        } catch (Exception e) {
            log.warn("Can't log in to the EDO operator. Exception is {}", e.getMessage());
            dialogs.showDialog(DialogsCommons.getSimpleErrorDialogAndRepeat(
                    DialogImage.BAD,
                    V.L("Dialogs.Error"),
                    e.getMessage(),
                    () -> completeScenario(false),
                    this::checkRegistration
            ));
        }
    }
}
