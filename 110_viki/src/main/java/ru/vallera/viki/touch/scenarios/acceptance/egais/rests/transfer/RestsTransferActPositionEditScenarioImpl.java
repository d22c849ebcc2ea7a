package ru.vallera.viki.touch.scenarios.acceptance.egais.rests.transfer;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.egais.RestsType;
import ru.vallera.pos.egais.rests.EgaisActType;
import ru.vallera.pos.egais.rests.SearchProductResultItem;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.EgaisActPositionEditResult;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.transfer.RestsTransferActPositionEditScenario;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardLayout;
import ru.vallera.viki.gwt.entities.dialog.card.CardButton;
import ru.vallera.viki.gwt.entities.dialog.card.CardGroup;
import ru.vallera.viki.gwt.entities.dialog.card.CardInput;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.keyboard.KeyboardFactory;
import ru.vallera.viki.lang.VikiLang;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.scenarios.acceptance.egais.rests.RestsActPositionEditScenarioImpl;

/**
 * Position form of the acts that move goods between the warehouse and the sales room: the base form
 * plus the form-2 id the transfer documents carry, and the rests the goods are taken from.
 */
public class RestsTransferActPositionEditScenarioImpl extends RestsActPositionEditScenarioImpl implements RestsTransferActPositionEditScenario {

    private BigDecimal restQuantity;
    private CardInput form2;

    @Override
    protected void addAdditionalItems() {
        super.addAdditionalItems();
        // Ends the edit with SPLIT, so the act editor runs the search in rests.
        CardButton btnSearchInRests = new CardButton(new DialogServerAction(new DialogActionInfo(V.L("Egais.Rests.ActPosition.SearchInRests"))
                .setSkin(UISkins.BUTTON_CARD), () -> completeScenario(EgaisActPositionEditResult.SPLIT), false));
        form2 = new CardInput(VikiLang.getString("Egais.Rests.ActPosition.FormB"), KeyboardFactory.stringKeyboard(KeyboardLayout.ENG))
                .required()
                .init(position.getInformF2RegId());
        entity.addItems(new CardGroup(CardGroup.Type.FLOW).addItems(form2, btnSearchInRests));
    }

    @Override
    protected void fillForm(SearchProductResultItem item) {
        super.fillForm(item);
        form2.setInputValue(item.getForm2());
    }

    @Override
    protected String getForm2() {
        return StringUtils.trimToNull(form2.getResult());
    }

    @Override
    protected void setRestQuantity(BigDecimal restQuantity) {
        this.restQuantity = restQuantity;
    }

    @Override
    protected RestsType getRestsType() {
        // The goods leave the sales room on a return to the warehouse and the warehouse otherwise.
        return position.getAct().getActType() == EgaisActType.MOVE_FROM_SALEROOM ? RestsType.SALESROOM : RestsType.WAREHOUSE;
    }

    @Override
    protected boolean isExciseBarcodesVisible() {
        // The transfer documents carry no marks, so the quantity stays editable.
        return false;
    }

    @Override
    protected boolean validateAndSave() {
        boolean result = super.validateAndSave();
        if (result) {
            position.setRestQuantity(restQuantity);
            position.setInformF2RegId(form2.getResult());
        }
        return result;
    }
}
