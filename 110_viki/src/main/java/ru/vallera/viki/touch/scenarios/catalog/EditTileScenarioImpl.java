/*
 * Shows a card dialog for editing a product tile's short name and amount, and completes with the
 * entered values. A group tile completes at once with no result. The name field is cut to 30
 * characters. The amount field is formatted to as many decimals as the tile's precision has, and
 * it must be above zero and a whole multiple of that precision. The inputs and the dialog are kept
 * in fields, so onSave reads the dialog opened by the latest executeSynced call.
 */
package ru.vallera.viki.touch.scenarios.catalog;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.check.BigDecimalConverter;
import ru.vallera.pos.weight.WeightUtils;
import ru.vallera.viki.core.events.IdleEventListener;
import ru.vallera.viki.core.scenarios.catalog.EditTileResult;
import ru.vallera.viki.core.scenarios.catalog.EditTileScenario;
import ru.vallera.viki.gwt.core.client.dto.BaseTile;
import ru.vallera.viki.gwt.core.client.dto.CardInputDialogInfo;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.GroupTile;
import ru.vallera.viki.gwt.core.client.dto.TileData;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardLayout;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.dialog.card.CardGroup;
import ru.vallera.viki.gwt.entities.dialog.card.CardInput;
import ru.vallera.viki.gwt.entities.dialog.card.CardInputDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.card.CardValidator;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.keyboard.KeyboardFactory;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.cynelin.utils.formatters.WeightFormatter;

/**
 * Реализация для диалога изменения тачки товара
 */
public class EditTileScenarioImpl implements EditTileScenario, IdleEventListener {
	
	/**
	 * Shared by every call; used only to format the starting amount.
	 */
	private static final WeightFormatter formatter = new WeightFormatter();

	@UI
	private DialogManager dialogManager;
	
	private CardInput nameInput;
	private CardInput amountInput;
	
	private CardInputDialogEntity dialog;

	@Override
	public void executeSynced(BaseTile tile) {
		if(tile instanceof GroupTile){
			// Group tiles have no editable amount, so the scenario ends at once and callers
			// receive an empty result.
			completeScenarioVoidResult();
		}else{
			TileData tileData = tile.getTileData();
			// The stored name is cut with StringUtils.left to the same 30 characters the keyboard
			// allows, so a longer name never starts over the limit.
			nameInput= (CardInput) new CardInput(V.L("TileEditor.ShortTileName"),
							KeyboardFactory.stringKeyboard(KeyboardLayout.RU, 30))
							.setResetOnLostFocus(false)
							.init(StringUtils.left(tileData.getName(), 30))
							.required();
			
			boolean amountReadOnly = tileData.isAmountReadOnly();
			// Counts the meaningful decimals of the precision: 0.001 gives "001" and so 3, 0.5
			// gives 1, and 1.0 gives "0", which is stripped to an empty string, so 0.
			int fractionalNumberSize = StringUtils.stripEnd(Double.toString(tileData.getPrecision()).split("\\.")[1],
					"0").length();
			String precisionStr = WeightUtils.getPrecision(tileData.getPrecision());
			
			// The stored amount is an unscaled long read with the quantity scale; with a scale of
			// 3, a stored 1500 reads as 1.5, matching the ×1000 applied in onSave.
			String quantity = formatter.format(
					BigDecimal.valueOf(tileData.getAmount(), BigDecimalConverter.getQuantityScale()).doubleValue(),
					fractionalNumberSize, fractionalNumberSize, StringUtils.EMPTY);
			
			
			// A read-only amount is still shown, and its description explains why it cannot be
			// changed.
			amountInput = (CardInput) ((CardInput) new CardInput(V.L("TileEditor.Amount", precisionStr), KeyboardFactory.doubleKeyboard(Integer.MAX_VALUE,3))
					.init(quantity)
					.setReadOnly(amountReadOnly))
					.setDescription(amountReadOnly ? V.L("TileEditor.Amount.ReadOnly") : "")							// Подсказка о том, что количество нельзя изменить
					.required();
			
			// Both rules must pass before saving: for example, 0 fails the first, and 1.3 at
			// precision 0.5 fails the second.
			amountInput.getValidator()
					.and(value -> BigDecimalConverter.fromString(value).compareTo(BigDecimal.ZERO) > 0,
							V.L("TileEditor.Amount.Zero"))
					.and(value -> validatePrecision(value, tileData.getPrecision()),
							V.L("TileEditor.Amount.Precision", precisionStr));
			
			
			CardGroup cardItems = new CardGroup()
			.addItems(nameInput,amountInput);
			
			dialog = new CardInputDialogEntity(new CardInputDialogInfo()
					.setHeader(V.L("TileEditor.Caption"))
					.setAdditionalStyle("select-tile-type"))
					.setRightAction(new DialogServerAction(
							new DialogActionInfo(V.L("Common.Buttons.Save")),
							this::onSave, false))
					.setLeftAction((new DialogServerAction(this::completeScenarioVoidResult
							 , V.L("Common.Buttons.Cancel"))))
					.addItems(cardItems);
			
			dialogManager.showDialog(dialog);
			dialog.focusFirst();
		}
	}

	/**
	 * Checks that the amount divides evenly by the precision: 1.5 / 0.5 leaves 0 and passes, 1.3 /
	 * 0.5 leaves 0.3 and fails; compareTo ignores scale, so a remainder of 0.0 also counts as
	 * zero.
	 */
	private boolean validatePrecision(String value, double precision) {
		BigDecimal amount = BigDecimalConverter.fromString(value);
		BigDecimal p = BigDecimal.valueOf(precision);
		return amount.divideAndRemainder(p)[1].compareTo(BigDecimal.ZERO) == 0;
	}
	
	private void onSave(){
		// When any card fails validation, nothing happens and the dialog stays open for
		// correction.
		if (CardValidator.valid(dialog.getItems())) {
			// The amount goes back to the stored unit by ×1000 and truncation: "1.5" becomes 1500.
			EditTileResult result = new EditTileResult()
					.setTileName(StringUtils.trimToEmpty(nameInput.getResult()))
					.setTileAmount(BigDecimalConverter.fromString(amountInput.getResult())
							.multiply(BigDecimal.valueOf(1000)).longValue());
			completeScenario(result);
		}
	}
}
