/*
 * Asks whether a new tile should hold a product or a group and returns the choice as a
 * SelectTileTypeResult. Two radio buttons are kept mutually exclusive by their change handlers,
 * the group-name input is visible only while "group" is checked, and "create" is enabled only once
 * either option is checked. The dialog parts are kept in fields so onSaveOrDelete can read them
 * after executeSynced has built the dialog. Cancel and close finish with a void result.
 */
package ru.vallera.viki.touch.scenarios.catalog;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.viki.catalog.tiles.TileType;
import ru.vallera.viki.core.scenarios.catalog.SelectTileTypeResult;
import ru.vallera.viki.core.scenarios.catalog.SelectTileTypeScenario;
import ru.vallera.viki.gwt.core.client.dto.CardInputDialogInfo;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardLayout;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.dialog.card.CardGroup;
import ru.vallera.viki.gwt.entities.dialog.card.CardInput;
import ru.vallera.viki.gwt.entities.dialog.card.CardInputDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.card.CardRadioButton;
import ru.vallera.viki.gwt.entities.dialog.card.CardValidator;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.keyboard.KeyboardFactory;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

public class SelectTileTypeScenarioImpl implements SelectTileTypeScenario {

	@UI
	private DialogManager dialogManager;

	private CardRadioButton itemProduct;
	private CardInput groupName;

	private CardInputDialogEntity entity;

	@Override
	public void executeSynced() {
		CardInputDialogInfo dialogInfo = new CardInputDialogInfo()
				.setHeader("Что добавляем на плитку?")
				.setAdditionalStyle("select-tile-type");

		// The create button runs onSaveOrDelete, which validates before completing.
		DialogServerAction save = new DialogServerAction(new DialogActionInfo("СОЗДАТЬ"), this::onSaveOrDelete, false);

		entity = new CardInputDialogEntity(dialogInfo)
				.setRightAction(save)
				.setLeftAction(new DialogServerAction(this::completeScenarioVoidResult, V.L("Common.Buttons.Cancel")))
				.setCloseAction(new DialogServerAction(this::completeScenarioVoidResult).setVisible(false));

		itemProduct = new CardRadioButton("Товар");
		CardRadioButton itemGroup = new CardRadioButton("Группу");

		// Checking "product" drops focus from the current input and unchecks "group"; unchecking
		// does nothing.
		itemProduct.setOnChangeValue(value -> {
			if (value) {
				entity.blurCurrentItem();
				itemGroup.getValueProperty().set(false);
			}
		});

		// groupName is assigned after this handler is registered; the lambda reads the field only
		// when it runs, by which time the input exists.
		itemGroup.setOnChangeValue(value -> {
			if (value) {
				entity.focusItem(groupName);
				itemProduct.getValueProperty().set(false);
			}
		});

		groupName = new CardInput("Введите название группы", KeyboardFactory.stringKeyboard(KeyboardLayout.RU)).required();
		// StringUtils.length counts null as 0, so this rule alone passes null; a 31-character name
		// fails it.
		groupName.getValidator().and(name -> StringUtils.length(name) <= 30, "Должно быть не больше 30 символов");

		CardGroup types = new CardGroup()
				.addItems(itemProduct, itemGroup);

		// With neither option checked the OR is false and create stays disabled.
		save.enabledProperty().bind(itemGroup.getValueProperty().or(itemProduct.getValueProperty()));
		groupName.getVisibleProperty().bind(itemGroup.getValueProperty());
		entity.setItems(types, groupName);
		dialogManager.showDialog(entity);
	}

	private void onSaveOrDelete() {
		// If any item fails validation, nothing completes, so the scenario waits for another
		// attempt.
		if (CardValidator.valid(entity.getItems())) {
			// An unchecked product means the group was chosen; the group name is passed with
			// either type.
			completeScenario(new SelectTileTypeResult(itemProduct.getResult()
					? TileType.PRODUCT
					: TileType.GROUP, groupName.getResult()));
		}
	}

}
