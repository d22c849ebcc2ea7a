/*
 * Opens a saved deferred purchase for further work. The request is rejected when defers are
 * disabled in cash settings, when the deferred check is already paid, or when another check is
 * already open. Otherwise the purchase is added as the current check, the tech process moves to
 * discounts for defer, and defer mode is activated with the caller's return scenario. Finally the
 * sale screen gets that check's manual actions.
 */
package ru.vallera.viki.touch.scenarios.purchase.defer;

import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.techprocess.TechProcessInterface;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.purchase.CheckOperationAvailableScenario;
import ru.vallera.viki.core.scenarios.purchase.defer.DeferMode;
import ru.vallera.viki.core.scenarios.purchase.defer.DeferParams;
import ru.vallera.viki.core.scenarios.purchase.defer.MakeDeferScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.sale.PurchaseManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.utils.formatters.Pattern;

public class MakeDeferScenarioImpl  implements MakeDeferScenario {

	private CheckService cs;
	private TechProcessInterface tpi;
	private CashSettings cashSettings;
	@UI
	private DialogManager dialogManager;
	@UI
	private PurchaseManager purchaseManager;
	@Use
	private DeferMode deferMode;
	@Use
	private CheckOperationAvailableScenario checkOperationAvailableScenario;

	@Override
	public void init() {
		// Beans are assigned in callbacks once available, while the settings are read immediately.
		VikiBundleManager.getBeanWhenAvailable(CheckService.class, it -> cs = it);
		VikiBundleManager.getBeanWhenAvailable(TechProcessInterface.class, it -> tpi = it);
		cashSettings = SettingsManager.getSettings(CashSettings.class);
	}

	@Override
	public void executeSynced(DeferParams params) {
		if (!cashSettings.isUseDefer()) {
			dialogManager.showDialog(DialogsCommons.getErrorGotItBad(V.L("Purchase.Defer.Disabled"), this::completeScenario));
			return;
		}
		PurchaseEntity purchase = params.getPurchase();
		if (purchase.deferPaid()) {
			// The error names the check number and its creation date and time.
			dialogManager.showDialog(DialogsCommons.getErrorGotItBad(V.L("Purchase.Defer.Paid", purchase.getNumber(), Pattern.DDMMYYYY_HHmm_dots_colon.formatter().format(purchase.getLocalDateTimeCreate())), this::completeScenario));
			return;
		}

		// The flag is set true before testing for an open check and reset to false on that
		// rejection path; the two earlier rejections do not touch it.
		checkOperationAvailableScenario.runWith(true);
		if (cs.getCheck() != null) {
			checkOperationAvailableScenario.runWith(false);
			dialogManager.showDialog(
					DialogsCommons.getErrorGotItBad(V.L("Purchase.Defer.AnotherCheckDialog"), this::completeScenario));
			return;
		}
		cs.addCheckForDefer(purchase);
		// The purchase is added before this state change and before getCheck is read below, so the
		// manual actions come from the check that is current after the addition.
		tpi.goToDiscountsForDefer();

		// инициализируем deferMode
		deferMode.setReturnMode(params.getReturnScenario());
		deferMode.activate();

		// подгружаем нужные операции для активного чека
		purchaseManager.setPurchaseActions(cs.getCheck().getManualActions());
	}
}
