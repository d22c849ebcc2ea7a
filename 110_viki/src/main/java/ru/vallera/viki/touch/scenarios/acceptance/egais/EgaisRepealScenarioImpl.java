package ru.vallera.viki.touch.scenarios.acceptance.egais;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.egais.EgaisWayBill;
import ru.vallera.pos.egais.exceptions.EgaisConnectionException;
import ru.vallera.pos.egais.exceptions.EgaisException;
import ru.vallera.viki.core.DaemonManager;
import ru.vallera.viki.core.scenarios.acceptance.egais.EgaisRepealScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsEgais;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.daemons.CheckEgaisDaemon;

/**
 * Asks EGAIS to repeal an accepted waybill. The reply id is kept on the act, so the waybill stays in
 * process until the repeal ticket arrives.
 */
public class EgaisRepealScenarioImpl implements EgaisRepealScenario {
	private static final Logger log = LoggerFactory.getLogger(EgaisRepealScenarioImpl.class);

	private EgaisBridge egais;

	@UI DialogManager dialogs;

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(EgaisBridge.class, e -> egais = e);
	}

	@Override
	public void executeSynced(EgaisWayBill wayBill) {
		dialogs.showDialog(DialogsEgais.acceptanceRepeal(V.L("Acceptance.Repeal"), V.L("Acceptance.RepealDescription"),
				this::completeScenarioVoidResult, () -> repeal(wayBill)));
	}

	private void repeal(EgaisWayBill wayBill) {
		dialogs.showSpinner(V.L("Acceptance.SendingRequest"));
		try {
			String replyId = egais.repealWayBill(wayBill);
			if (wayBill.getWayBillAct() != null) {
				wayBill.getWayBillAct().setRepealReplyId(replyId);
			}
			DaemonManager.getDaemon(CheckEgaisDaemon.class).ifPresent(CheckEgaisDaemon::forceCheckWaybills);
			completeScenario(true);
		} catch (EgaisConnectionException e) {
			dialogs.showDialog(DialogsEgais.alertCantStartUTM(V.L("Acceptance.Error.ConnectionDescription"), this::completeScenarioVoidResult));
		} catch (EgaisException e) {
			log.error("", e);
			dialogs.showDialog(DialogsEgais.alertCantStartUTM(e.getMessage(), this::completeScenarioVoidResult));
		} catch (Exception e) {
			log.error("", e);
			dialogs.showDialog(DialogsEgais.alertCantStartUTM(V.L("Acceptance.SendingRequest.Error"), this::completeScenarioVoidResult));
		}
	}
}
