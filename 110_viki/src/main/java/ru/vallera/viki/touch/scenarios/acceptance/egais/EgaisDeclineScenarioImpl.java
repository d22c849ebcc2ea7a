package ru.vallera.viki.touch.scenarios.acceptance.egais;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.egais.Conclusion;
import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.egais.EgaisWayBill;
import ru.vallera.pos.egais.EgaisWayBillAct;
import ru.vallera.pos.egais.exceptions.EgaisConnectionException;
import ru.vallera.pos.egais.exceptions.EgaisException;
import ru.vallera.viki.core.DaemonManager;
import ru.vallera.viki.core.scenarios.acceptance.egais.EgaisDeclineScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsEgais;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.daemons.CheckEgaisDaemon;

/**
 * Declines a waybill: after confirmation a REJECTED act is sent to the UTM, the same way the accept
 * scenario sends an ACCEPTED one.
 */
public class EgaisDeclineScenarioImpl implements EgaisDeclineScenario {
	private static final Logger log = LoggerFactory.getLogger(EgaisDeclineScenarioImpl.class);

	private EgaisBridge egais;

	@UI DialogManager dialogs;

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(EgaisBridge.class, e -> egais = e);
	}

	@Override
	public void executeSynced(EgaisWayBill wayBill) {
		dialogs.showDialog(DialogsEgais.acceptanceConfirmation(V.L("Acceptance.DeclineAction"),
				this::completeScenarioVoidResult, () -> decline(wayBill)));
	}

	private void decline(EgaisWayBill wayBill) {
		dialogs.showSpinner(V.L("Acceptance.Declining"));
		try {
			EgaisWayBillAct wayBillAct = egais.makeWayBillAct(wayBill, Conclusion.REJECTED);
			egais.sendWayBillAct(wayBillAct);

			wayBill.setWayBillAct(wayBillAct);
			DaemonManager.getDaemon(CheckEgaisDaemon.class).ifPresent(CheckEgaisDaemon::forceCheckWaybills);

			completeScenario(true);
		} catch (EgaisConnectionException e) {
			dialogs.showDialog(DialogsEgais.alertCantStartUTM(V.L("Acceptance.Error.ConnectionDescription"), this::completeScenarioVoidResult));
		} catch (EgaisException e) {
			log.error("", e);
			dialogs.showDialog(DialogsEgais.alertCantStartUTM(e.getMessage(), this::completeScenarioVoidResult));
		} catch (Exception e) {
			log.error("", e);
			dialogs.showDialog(DialogsEgais.alertCantStartUTM(V.L("Acceptance.Error.DeclineDocumentDescription"), this::completeScenarioVoidResult));
		}
	}
}
