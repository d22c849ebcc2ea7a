/*
 * Lets the cashier choose one of several Kabinet products. A null or empty list completes with no
 * result. A single entry is returned without a dialog. Two or more are listed in a select box in
 * the given order, each labelled with its name and described by its type's description. Confirming
 * passes the chosen item's id on, and cancelling completes with no result.
 */
package ru.vallera.viki.touch.scenarios.purchase.products;

import java.util.List;
import java.util.stream.Collectors;

import ru.vallera.viki.core.scenarios.purchase.products.SelectKabinetProductScenario;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.SelectBoxInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.dialog.selectbox.SelectBoxEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.settings.RadioSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.cynelin.start.server.hub.domain.ProductMeta;

public class SelectKabinetProductScenarioImpl implements SelectKabinetProductScenario {
	@UI
	private DialogManager dialogManager;
	
	@Override
	public void executeSynced(List<ProductMeta> products) {
		// The null test comes first so that isEmpty is never called on a null list.
		if (products == null || products.isEmpty()) {
			completeScenarioVoidResult();
		} else if (products.size() == 1) {
			completeScenario(products.get(0));
		} else {
			// No sorting is done here, so the items appear exactly in the order of the incoming
			// list.
			List<RadioSettingsItem<ProductMeta>> items = products.stream()
					.map(this::makeElement)
					.collect(Collectors.toList());
			SelectBoxEntity<RadioSettingsItem<ProductMeta>> entity = new SelectBoxEntity<>(
					items,
					new SelectBoxInfo("Выберите подходящий товар"),
					V.L("Common.Buttons.Confirm")
			)
					.setCloseAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), this::completeScenarioVoidResult))
					.setConfirmConsumer(item -> completeScenario(item.getId()));
			dialogManager.showSelectBox(entity);
		}
	}
	
	private RadioSettingsItem<ProductMeta> makeElement(ProductMeta product) {
		// getType() is dereferenced without a check, so each ProductMeta passed in must carry a
		// non-null type.
		return new RadioSettingsItem<>(product.getName(), product, false)
				.setDescription(product.getType().getDescription());
	}
}
