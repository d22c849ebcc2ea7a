/*
 * Edits one position of a sales room write-off act, adding a price field and, when the parameters
 * allow it, a split button that ends editing with the SPLIT result. The rest quantity passed in by
 * the base editor is held until a save. Price and rest are written to the position only when the
 * base validation passes. Excise marks are shown only for the ПРОВЕРКИ, АРЕСТ and РЕАЛИЗАЦИЯ
 * reasons, which is the same set for which the act editor requires marks.
 */
package ru.vallera.viki.touch.scenarios.acceptance.egais.rests.writeoff;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.check.BigDecimalConverter;
import ru.vallera.pos.egais.RestsType;
import ru.vallera.pos.egais.documents.TypeWriteOff;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.EgaisActPositionEditResult;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.writeoff.RestsWriteOffShopActPositionEditScenario;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.entities.dialog.card.CardButton;
import ru.vallera.viki.gwt.entities.dialog.card.CardGroup;
import ru.vallera.viki.gwt.entities.dialog.card.CardInput;
import ru.vallera.viki.gwt.entities.dialog.card.CardItem;
import ru.vallera.viki.gwt.entities.dialog.card.CardRichText;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.keyboard.KeyboardFactory;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.lang.VikiLang;
import ru.vallera.viki.touch.scenarios.acceptance.egais.rests.RestsActPositionEditScenarioImpl;

public class RestsWriteOffShopActPositionEditScenarioImpl extends RestsActPositionEditScenarioImpl implements RestsWriteOffShopActPositionEditScenario {
	/**
	 * Held here and copied to the position only in validateAndSave, so a cancelled edit leaves the
	 * position's rest unchanged.
	 */
	private BigDecimal restQuantity;
	private CardInput price;

	@Override
	protected void addAdditionalItems() {
		super.addAdditionalItems();
		// The price starts as the position price with 2 decimals, and the keyboard allows two
		// fractional digits.
		price = new CardInput(VikiLang.getString("Egais.Rests.ActPosition.Price"), KeyboardFactory.doubleKeyboard(Integer.MAX_VALUE, 2))
				.setSuffix(" " + V.L("Egais.Rests.ActPosition.Price.Unit")).init(BigDecimalConverter.toString(position.getPrice(), 2));
		entity.addItems(new CardItem[]{(CardItem) price});
		if (params.isSplitAvailable()) {
			CardButton button = new CardButton(
					new DialogServerAction(new DialogActionInfo(V.L("Egais.Rests.ActPosition.Split")).setSkin(UISkins.BUTTON_CARD),
							() -> completeScenario(EgaisActPositionEditResult.SPLIT), false));
			entity.addItems(new CardItem[]{(CardItem) new CardGroup(CardGroup.Type.FLOW)
					.addItems(new CardItem[]{(CardItem) new CardRichText(V.L("Egais.Rests.ActPosition.Split.Hint")), (CardItem) button})});
		}
	}

	@Override
	protected void setRestQuantity(BigDecimal restQuantity) {
		this.restQuantity = restQuantity;
	}

	@Override
	protected RestsType getRestsType() {
		return RestsType.SALESROOM;
	}

	@Override
	protected boolean isExciseBarcodesVisible() {
		String reason = position.getAct().getReason();
		return StringUtils.equals(reason, TypeWriteOff.ПРОВЕРКИ.value()) || StringUtils.equals(reason, TypeWriteOff.АРЕСТ.value())
				|| StringUtils.equals(reason, TypeWriteOff.РЕАЛИЗАЦИЯ.value());
	}

	@Override
	protected boolean validateAndSave() {
		boolean result = super.validateAndSave();
		if (result) {
			position.setRestQuantity(restQuantity);
			// Text that cannot be converted is stored as a null price. On a РЕАЛИЗАЦИЯ act, an
			// excise position with a null price is then treated as wrong.
			position.setPrice(BigDecimalConverter.fromString(price.getResult(), null));
		}
		return result;
	}
}
