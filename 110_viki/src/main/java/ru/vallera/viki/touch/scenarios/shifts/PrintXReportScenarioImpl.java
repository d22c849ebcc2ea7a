/*
 * Prints an X report through the tech process and passes it a listener that drives the UI. execute
 * calls the availability scenario with true before starting the report, and the listener's finish
 * calls it with false, hides the spinner and pushes documents and counters to the hub. Status
 * updates appear as spinner text, and errors go to PrintErrorScenario. The services fetched in
 * init must be available before execute runs.
 */
package ru.vallera.viki.touch.scenarios.shifts;

import ru.vallera.pos.techprocess.DefaultScenarioListener;
import ru.vallera.pos.techprocess.TechProcessInterface;
import ru.vallera.viki.core.annotations.ForbiddenStates;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.base.ForbiddenState;
import ru.vallera.viki.core.scenarios.common.PrintErrorScenario;
import ru.vallera.viki.core.scenarios.purchase.CheckOperationAvailableScenario;
import ru.vallera.viki.core.scenarios.shifts.PrintXReportScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.main.UI;
import ru.cynelin.start.server.hub.HubServerBridge;

@ForbiddenStates({ForbiddenState.FISCAL_PRINTER_NOT_AVAILABLE, ForbiddenState.SHIFT_IS_CLOSED})
public class PrintXReportScenarioImpl implements PrintXReportScenario {

    private HubServerBridge hub;
    private TechProcessInterface tpi;

    @UI
    private DialogManager dialogManager;

    @Use
    private CheckOperationAvailableScenario checkOperationAvailableScenario;

    private DefaultScenarioListener listener = new DefaultScenarioListener() {
        @Override
        public void finish() {
            checkOperationAvailableScenario.runWith(false);
            dialogManager.hideSpinner();
            hub.sendDocumentsAndCounters();
        }

        @Override
        public boolean errorTryRepeat(Exception ex) {
            PrintErrorScenario.run(ex);
            // Returning true asks the tech process to retry after the error has been shown.
            return true;
        }

        @Override
        public void showStatus(String status) {
            dialogManager.showSpinner(status);
        }
    };

    @Override
    public void init() {
        VikiBundleManager.getBeanWhenAvailable(HubServerBridge.class, it -> hub = it);
        VikiBundleManager.getBeanWhenAvailable(TechProcessInterface.class, it -> tpi = it);
    }

    @Override
    public void execute() {
        checkOperationAvailableScenario.runWith(true);
        tpi.XReport(listener);
    }
}
