package ru.vallera.viki.touch.scenarios.acceptance.edo;

import ru.vallera.viki.core.scenarios.acceptance.edo.EdoDeleteScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsEdo;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.cynelin.edo.EdoModule;
import ru.cynelin.edo.EdoWayBill;

/**
 * Deletes an archived EDO document after confirmation. The mode drops it from its list when the
 * result is true.
 */
public class EdoDeleteScenarioImpl implements EdoDeleteScenario {

	@UI
	private DialogManager dialogs;

	private EdoModule edoModule;

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(EdoModule.class, obj -> edoModule = obj);
	}

	@Override
	public void executeSynced(EdoWayBill wayBill) {
		dialogs.showDialog(DialogsEdo.deleteDocument(this::completeScenarioVoidResult, () -> delete(wayBill)));
	}

	private void delete(EdoWayBill wayBill) {
		dialogs.showSpinner(V.L("Edo.Acceptance.Deleting"));
		try {
			edoModule.deleteEdo(wayBill);
			completeScenario(true);
		} catch (Exception e) {
			dialogs.showDialog(DialogsEdo.alertWithError(V.L("Edo.Acceptance.Error.Deleting"), e.getMessage(), this::completeScenarioVoidResult));
		}
	}
}
