/*
 * A null purchase completes at once. Otherwise input asks for the name and then the value through
 * the string input scenario. Each prompt is prefilled with the stored text and validated with
 * isNotBlank. save writes both into the purchase's extra data, stores the purchase through the
 * check service and updates the header hint. Delete goes through the same save, passing nulls.
 */
package ru.vallera.viki.touch.scenarios.purchase.additional_requisite;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.PurchaseExtDataKey;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.common.input.InputStringParam;
import ru.vallera.viki.core.scenarios.common.input.InputStringScenario;
import ru.vallera.viki.core.scenarios.purchase.additional_requisite.AdditionalRequisiteScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardLayout;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.dialog.listbox.ListBoxBuilder;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.sale.PurchaseManager;
import ru.vallera.viki.lang.V;

/**
 * The additional user requisite of the check (name and value, printed on the receipt). Without one
 * the cashier types it in; with one he may change or delete it. The check is saved and the purchase
 * header shows the requisite.
 */
public class AdditionalRequisiteScenarioImpl implements AdditionalRequisiteScenario {

	@UI
	private DialogManager dialogManager;
	@UI
	private PurchaseManager purchaseManager;

	@Use
	private InputStringScenario inputString;

	/**
	 * Holds null until the bundle manager hands the service to the callback set in init.
	 */
	private CheckService checkService;

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(CheckService.class, it -> checkService = it);
	}

	@Override
	public void executeSynced(PurchaseEntity purchase) {
		if (purchase == null) {
			completeScenario();
		} else if (!purchase.hasAdditionalRequisite()) {
			input(purchase);
		} else {
			// The current hint serves as the list caption, so the cashier sees the stored name and
			// value before choosing edit or delete.
			dialogManager.showDialog(ListBoxBuilder.of(getHint(purchase))
					.close(this::completeScenario)
					.action(V.L("Common.Buttons.Edit"), () -> input(purchase))
					.action(V.L("Common.Buttons.Delete"), () -> save(purchase, null, null))
					.build());
		}
	}

	private void input(PurchaseEntity purchase) {
		String name = inputString.runWith(param("Purchase.AddRequisite.Name", purchase.getExtData(PurchaseExtDataKey.ADDITIONAL_REQUISITE_NAME))).orElse(null);
		// The value is asked for only after a name was given, so cancelling the name skips the
		// second prompt.
		String value = name == null ? null
				: inputString.runWith(param("Purchase.AddRequisite.Value", purchase.getExtData(PurchaseExtDataKey.ADDITIONAL_REQUISITE_VALUE))).orElse(null);
		// Cancelling either input leaves the check as it was.
		if (value == null) {
			completeScenario();
		} else {
			// Both are trimmed before saving; each had already passed the isNotBlank check at
			// input.
			save(purchase, name.trim(), value.trim());
		}
	}

	private InputStringParam param(String key, String initText) {
		return new InputStringParam(V.L(key), StringUtils::isNotBlank, ShowKeyboardTask.stringTask(KeyboardLayout.RU))
				.setInitText(StringUtils.defaultString(initText));
	}

	private void save(PurchaseEntity purchase, String name, String value) {
		checkService.updatePurchaseEntity(purchase
				.addExtData(PurchaseExtDataKey.ADDITIONAL_REQUISITE_NAME, name)
				.addExtData(PurchaseExtDataKey.ADDITIONAL_REQUISITE_VALUE, value));
		// hasAdditionalRequisite is read again after the update. When the purchase then reports no
		// requisite, as after a delete that stored nulls, the header gets null.
		purchaseManager.setAdditionalRequisite(purchase.hasAdditionalRequisite() ? getHint(purchase) : null);
		completeScenario();
	}

	private String getHint(PurchaseEntity purchase) {
		// Fills the localized hint pattern with the stored name and then the stored value.
		return V.L("Purchase.AddRequisite.Hint", purchase.getExtData(PurchaseExtDataKey.ADDITIONAL_REQUISITE_NAME),
				purchase.getExtData(PurchaseExtDataKey.ADDITIONAL_REQUISITE_VALUE));
	}
}
