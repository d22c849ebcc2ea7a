package ru.vallera.viki.touch.scenarios.acceptance.egais;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.egais.EgaisWayBill;
import ru.vallera.pos.egais.EgaisWayBillAct;
import ru.vallera.viki.core.scenarios.acceptance.egais.EgaisMoveToArchiveScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsEgais;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

/**
 * Moves a waybill whose act got no answer in time to the archive: the act is marked and saved.
 */
public class EgaisMoveToArchiveScenarioImpl implements EgaisMoveToArchiveScenario {
	private static final Logger log = LoggerFactory.getLogger(EgaisMoveToArchiveScenarioImpl.class);

	private EgaisBridge egais;

	@UI DialogManager dialogs;

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(EgaisBridge.class, e -> egais = e);
	}

	@Override
	public void executeSynced(EgaisWayBill wayBill) {
		dialogs.showDialog(DialogsEgais.acceptanceRollback(V.L("Acceptance.MoveToArchive"), V.L("Acceptance.MoveToArchiveDescription"),
				this::completeScenarioVoidResult, () -> moveToArchive(wayBill)));
	}

	private void moveToArchive(EgaisWayBill wayBill) {
		EgaisWayBillAct act = wayBill.getWayBillAct();
		try {
			act.setForceInArchive(true);
			egais.saveWayBillAct(act);
			completeScenario(true);
		} catch (Exception e) {
			log.error("", e);
			act.setForceInArchive(false);
			dialogs.showDialog(DialogsEgais.alertCantStartUTM(V.L("Acceptance.Error.MoveToArchiveDescription"), this::completeScenarioVoidResult));
		}
	}
}
