package ru.vallera.viki.touch.scenarios.acceptance.egais;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.egais.EgaisWayBill;
import ru.vallera.pos.egais.exceptions.EgaisConnectionException;
import ru.vallera.viki.core.scenarios.acceptance.egais.EgaisDeleteScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsEgais;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

/**
 * Deletes a waybill after confirmation: its documents in the UTM and the database and its act.
 * The mode removes it from its list when the result is true.
 */
public class EgaisDeleteScenarioImpl implements EgaisDeleteScenario {
	private static final Logger log = LoggerFactory.getLogger(EgaisDeleteScenarioImpl.class);

	private EgaisBridge egais;

	@UI DialogManager dialogs;

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(EgaisBridge.class, e -> egais = e);
	}

	@Override
	public void executeSynced(EgaisWayBill wayBill) {
		dialogs.showDialog(DialogsEgais.positionDeleteConfirmation(V.L("Acceptance.DeleteAction"), wayBill.getTitle(),
				this::completeScenarioVoidResult, () -> delete(wayBill)));
	}

	private void delete(EgaisWayBill wayBill) {
		dialogs.showSpinner(V.L("Acceptance.Deleting"));
		try {
			egais.deleteWayBill(wayBill);
			completeScenario(true);
		} catch (EgaisConnectionException e) {
			dialogs.showDialog(DialogsEgais.alertCantStartUTM(V.L("Acceptance.Error.ConnectionDescription"), this::completeScenarioVoidResult));
		} catch (Exception e) {
			log.error("", e);
			dialogs.showDialog(DialogsEgais.alertCantStartUTM(V.L("Acceptance.Error.DeleteDocumentDescription"), this::completeScenarioVoidResult));
		}
	}
}
