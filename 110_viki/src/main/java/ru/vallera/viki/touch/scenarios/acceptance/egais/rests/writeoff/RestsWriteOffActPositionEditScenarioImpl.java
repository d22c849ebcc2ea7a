/*
 * Write-off version of the act position edit card. On top of the base items it adds a price input,
 * a required form B input and a button that leaves the card with the SPLIT result. It always
 * searches warehouse rests. Rest quantity, form B and price are written to the position only after
 * base validation passes. The excise stamp field is shown only for three write-off reasons.
 * detectAbsentExcise replaces the stamp list with the stamps the scan found missing.
 */
package ru.vallera.viki.touch.scenarios.acceptance.egais.rests.writeoff;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.check.BigDecimalConverter;
import ru.vallera.pos.egais.RestsType;
import ru.vallera.pos.egais.documents.TypeWriteOff;
import ru.vallera.pos.egais.rests.SearchProductResultItem;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.EgaisActPositionEditResult;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.writeoff.RestsDetectAbsentExcise;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.writeoff.RestsWriteOffActPositionEditScenario;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardLayout;
import ru.vallera.viki.gwt.entities.dialog.card.CardButton;
import ru.vallera.viki.gwt.entities.dialog.card.CardGroup;
import ru.vallera.viki.gwt.entities.dialog.card.CardInput;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.keyboard.KeyboardFactory;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.lang.VikiLang;
import ru.vallera.viki.touch.scenarios.acceptance.egais.rests.RestsActPositionEditScenarioImpl;

public class RestsWriteOffActPositionEditScenarioImpl extends RestsActPositionEditScenarioImpl implements RestsWriteOffActPositionEditScenario {
    
    //поля на форме
    private BigDecimal restQuantity;
    private CardInput form2;
    private CardInput price;
    
    @Use
    private RestsDetectAbsentExcise detectAbsentExcise;

    @Override
    protected void addAdditionalItems() {
        super.addAdditionalItems();

        // The price uses a two-decimal keyboard with no practical upper bound and starts from the
        // position's price formatted to two places.
        price = new CardInput(VikiLang.getString("Egais.Rests.ActPosition.Price"), KeyboardFactory.doubleKeyboard(Integer.MAX_VALUE, 2))
                .setSuffix(" " + V.L("Egais.Rests.ActPosition.Price.Unit"))
                .init(BigDecimalConverter.toString(position.getPrice(), 2));
        entity.addItems(price);
        
        // The button ends this card with SPLIT and saves nothing typed so far.
        CardButton btnSearchInRests = new CardButton(new DialogServerAction(new DialogActionInfo(V.L("Egais.Rests.ActPosition.SearchInRests"))
                .setSkin(UISkins.BUTTON_CARD), ()->completeScenario(EgaisActPositionEditResult.SPLIT), false));
        form2 = new CardInput(VikiLang.getString("Egais.Rests.ActPosition.FormB"), KeyboardFactory.stringKeyboard(KeyboardLayout.ENG))
                .required()
                .init(position.getInformF2RegId());
        entity.addItems(new CardGroup(CardGroup.Type.FLOW)
                .addItems(form2, btnSearchInRests));
    }

    @Override
    protected void detectAbsentExcise() {
        // Only a present result, meaning some stamps are missing, changes the form. The stamp list
        // becomes those stamps and the quantity is raised to at least their count, so quantity 2
        // with 3 missing becomes 3, while quantity 5 stays 5.
        detectAbsentExcise.runWith(position).ifPresent(list -> {
            barcodes.clear();
            barcodes.addAll(list);
            exciseBarcodes.setInputValue(String.valueOf(barcodes.size()));
            quantity.setInputValue(String.valueOf(Math.max(Integer.parseInt(quantity.getResult()), barcodes.size())));
        });
        // The card is shown again after the scan, whether or not stamps were missing.
        dialogs.showDialog(entity);
    }
    
    @Override
    protected void fillForm(SearchProductResultItem item) {
        super.fillForm(item);
        form2.setInputValue(item.getForm2());
    }
    
    @Override
    protected String getForm2() {
        // A blank form B is returned as null, trimmed otherwise, while validateAndSave stores the
        // raw input.
        return StringUtils.trimToNull(form2.getResult());
    }
    
    @Override
    protected void setRestQuantity(BigDecimal restQuantity) {
        // The rest quantity is only held here until validateAndSave writes it to the position.
        this.restQuantity = restQuantity;
    }
    
    @Override
    protected RestsType getRestsType() {
        return RestsType.WAREHOUSE;
    }
    
    @Override
    protected boolean validateAndSave() {
        boolean result = super.validateAndSave();
        
        if(result){
            // These fields reach the position only when base validation succeeds, so a rejected
            // save leaves them untouched.
            position.setRestQuantity(restQuantity);
            position.setInformF2RegId(form2.getResult());
            position.setPrice(BigDecimalConverter.fromString(price.getResult(), null));
        }
        
        return result;
    }

    @Override
    protected boolean isExciseBarcodesVisible() {
        // The act's reason is compared as a string with the values of three TypeWriteOff
        // constants; any other reason, or null, hides the stamp field.
        String reason = position.getAct().getReason();
        return StringUtils.equals(reason, TypeWriteOff.ПРОВЕРКИ.value()) ||
                StringUtils.equals(reason, TypeWriteOff.АРЕСТ.value()) ||
                StringUtils.equals(reason, TypeWriteOff.РЕАЛИЗАЦИЯ.value());
    }
}
