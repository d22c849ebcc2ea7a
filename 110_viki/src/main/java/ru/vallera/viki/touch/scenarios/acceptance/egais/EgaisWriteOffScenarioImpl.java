package ru.vallera.viki.touch.scenarios.acceptance.egais;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.egais.EgaisWayBill;
import ru.vallera.pos.egais.EgaisWayBillPosition;
import ru.vallera.pos.egais.documents.TypeWriteOff;
import ru.vallera.pos.egais.exceptions.EgaisConnectionException;
import ru.vallera.pos.egais.exceptions.EgaisException;
import ru.vallera.pos.egais.rests.EgaisRestsAct;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.acceptance.egais.EgaisWriteOffScenario;
import ru.vallera.viki.core.scenarios.common.SelectValueParams;
import ru.vallera.viki.core.scenarios.common.SelectValueScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsEgais;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

/**
 * Writes off the accepted amounts of a waybill from the warehouse register with the reason the
 * operator picks. Excise positions are left out: their write-off needs the marks, which this act does
 * not carry.
 */
public class EgaisWriteOffScenarioImpl implements EgaisWriteOffScenario {
	private static final Logger log = LoggerFactory.getLogger(EgaisWriteOffScenarioImpl.class);

	private EgaisBridge egais;

	@UI DialogManager dialogs;

	@Use private SelectValueScenario selectValueScenario;

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(EgaisBridge.class, e -> egais = e);
	}

	@Override
	public void executeSynced(EgaisWayBill wayBill) {
		List<EgaisWayBillPosition> positions = wayBill.getPositions().values().stream()
				.filter(EgaisWayBillPosition::isNonExcise)
				.collect(Collectors.toList());
		if (positions.isEmpty()) {
			dialogs.showDialog(DialogsEgais.egaisError(V.L("Acceptance.Error.Caption"), V.L("Acceptance.Error.WriteOffForbidden"),
					this::completeScenarioVoidResult));
			return;
		}
		selectValueScenario.runWith(new SelectValueParams(V.L("Acceptance.WriteOff.Reason"),
				Arrays.asList(TypeWriteOff.values()), t -> ((TypeWriteOff) t).value())
				.setDialogType(SelectValueParams.DialogType.SELECT_BOX))
				.map(t -> ((TypeWriteOff) t).value())
				.ifPresentOrElse(reason -> dialogs.showDialog(DialogsEgais.acceptanceConfirmation(V.L("Acceptance.WriteOff"), reason,
								this::completeScenarioVoidResult, () -> writeOff(wayBill, positions, reason))),
						this::completeScenarioVoidResult);
	}

	private void writeOff(EgaisWayBill wayBill, List<EgaisWayBillPosition> positions, String reason) {
		dialogs.showSpinner(V.L("Acceptance.WritingOff"));
		try {
			EgaisRestsAct act = egais.makeRestsAct(wayBill, positions, reason);
			if (act.getPositions().isEmpty()) {
				dialogs.showDialog(DialogsEgais.egaisError(V.L("Acceptance.Error.Caption"), V.L("Acceptance.Error.WriteOffForbidden"),
						this::completeScenarioVoidResult));
				return;
			}
			egais.sendWriteOffAct(act);
			completeScenario(true);
		} catch (EgaisConnectionException e) {
			dialogs.showDialog(DialogsEgais.alertCantStartUTM(V.L("Acceptance.Error.ConnectionDescription"), this::completeScenarioVoidResult));
		} catch (EgaisException e) {
			log.error("", e);
			dialogs.showDialog(DialogsEgais.alertCantStartUTM(e.getMessage(), this::completeScenarioVoidResult));
		} catch (Exception e) {
			log.error("", e);
			dialogs.showDialog(DialogsEgais.alertCantStartUTM(V.L("Acceptance.Error.WriteOffDescription"), this::completeScenarioVoidResult));
		}
	}
}
