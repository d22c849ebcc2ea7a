package ru.vallera.viki.touch.scenarios.acceptance.egais;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.egais.EgaisWayBill;
import ru.vallera.pos.egais.exceptions.EgaisConnectionException;
import ru.vallera.viki.core.scenarios.acceptance.egais.EgaisRollbackScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsEgais;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

/**
 * Returns a waybill to the unprocessed ones: its tickets and act are deleted, so it can be accepted
 * or declined again.
 */
public class EgaisRollbackScenarioImpl implements EgaisRollbackScenario {
	private static final Logger log = LoggerFactory.getLogger(EgaisRollbackScenarioImpl.class);

	private EgaisBridge egais;

	@UI DialogManager dialogs;

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(EgaisBridge.class, e -> egais = e);
	}

	@Override
	public void executeSynced(EgaisWayBill wayBill) {
		dialogs.showDialog(DialogsEgais.acceptanceRollback(V.L("Acceptance.Rollback"), V.L("Acceptance.RollbackDescription"),
				this::completeScenarioVoidResult, () -> rollback(wayBill)));
	}

	private void rollback(EgaisWayBill wayBill) {
		dialogs.showSpinner(V.L("Acceptance.RollingBack"));
		try {
			egais.rollbackWayBill(wayBill);
			// The mode rebuilds its list from the waybills it holds, so they lose the act and tickets here too.
			wayBill.getTickets().clear();
			wayBill.setWayBillAct(null);
			completeScenario(true);
		} catch (EgaisConnectionException e) {
			dialogs.showDialog(DialogsEgais.alertCantStartUTM(V.L("Acceptance.Error.ConnectionDescription"), this::completeScenarioVoidResult));
		} catch (Exception e) {
			log.error("", e);
			dialogs.showDialog(DialogsEgais.alertCantStartUTM(V.L("Acceptance.Error.RollbackDocumentDescription"), this::completeScenarioVoidResult));
		}
	}
}
