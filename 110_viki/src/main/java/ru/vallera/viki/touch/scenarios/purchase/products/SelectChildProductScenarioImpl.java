/*
 * Offers the child products of a product for choice before it goes into the purchase. A product
 * with no children is returned unchanged, with no dialog. Otherwise its children are shown as
 * radio items in a select box. Confirming passes the selected item's id to completeScenario.
 * Closing completes with no result.
 */
package ru.vallera.viki.touch.scenarios.purchase.products;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.viki.core.scenarios.purchase.products.SelectChildProductScenario;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.SelectBoxInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.dialog.selectbox.SelectBoxEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.settings.RadioSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

public class SelectChildProductScenarioImpl implements SelectChildProductScenario {
	@UI
	private DialogManager dialogManager;
	
	@Override
	public void executeSynced(ProductEntity product) {
		// CollectionUtils.isEmpty treats a null child list and an empty one alike, so both skip
		// the dialog.
		if (CollectionUtils.isEmpty(product.getChildProducts())) {
			completeScenario(product);
		} else {
			// Children are ordered ascending by getSortOrder. Because sorted is stable on an
			// ordered stream, equal sort orders keep the list's own order.
			List<RadioSettingsItem<ProductEntity>> items = product.getChildProducts()
					.stream()
					.sorted(Comparator.comparingInt(ProductEntity::getSortOrder))
					.map(this::makeElement)
					.collect(Collectors.toList());
			SelectBoxEntity<RadioSettingsItem<ProductEntity>> entity = new SelectBoxEntity<>(
					items,
					new SelectBoxInfo(V.L("Purchase.SelectSize", product.getName())),
					V.L("Purchase.AddToPurchaseButton")
			)
			.setCloseAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), this::completeScenarioVoidResult))
			.setConfirmConsumer(item -> completeScenario(item.getId()));
			dialogManager.showSelectBox(entity);
		}
	}
	
	private RadioSettingsItem<ProductEntity> makeElement(ProductEntity product) {
		// The label falls back to the full name only when the short name is null, since
		// defaultString replaces null alone. For example, a short name of null and a name of
		// "Coffee 0.3" give the label "Coffee 0.3", while an empty short name gives an empty
		// label.
		return new RadioSettingsItem<>(StringUtils.defaultString(product.getShortName(), product.getName()), product, false);
	}
}
