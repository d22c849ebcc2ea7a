/*
 * Extends the shared act position editor with a price field and required form 1 and form 2
 * registry id inputs for warehouse invoice positions. Values are read from the position when the
 * form is built and can be refilled from a product search result. They are written back to the
 * position only when the base validateAndSave succeeds.
 */
package ru.vallera.viki.touch.scenarios.acceptance.egais.rests.invoice;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.check.BigDecimalConverter;
import ru.vallera.pos.egais.RestsType;
import ru.vallera.pos.egais.rests.SearchProductResultItem;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.return_to_shipper.InvoicePositionEditScenario;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardLayout;
import ru.vallera.viki.gwt.entities.dialog.card.CardGroup;
import ru.vallera.viki.gwt.entities.dialog.card.CardInput;
import ru.vallera.viki.gwt.entities.dialog.card.CardItem;
import ru.vallera.viki.gwt.keyboard.KeyboardFactory;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.scenarios.acceptance.egais.rests.RestsActPositionEditScenarioImpl;

public class InvoicePositionEditScenarioImpl extends RestsActPositionEditScenarioImpl implements InvoicePositionEditScenario {

    private CardInput price;
    private CardInput form1;
    private CardInput form2;
    /**
     * Held until a successful save and only then copied into the position, so a cancelled edit
     * leaves the stored rest quantity unchanged.
     */
    private BigDecimal restQuantity;

    @Override
    protected void addAdditionalItems() {
        super.addAdditionalItems();
        price = new CardInput(V.L("Egais.Rests.ActPosition.Price"), KeyboardFactory.doubleKeyboard(Integer.MAX_VALUE, 2)).init(BigDecimalConverter.toString(position.getPrice(), 2));

        form1 = new CardInput(V.L("Egais.Rests.ActPosition.FormA"), KeyboardFactory.stringKeyboard(KeyboardLayout.ENG))
                .<CardInput>required()
                .init(position.getInformF1RegId());
        form2 = new CardInput(V.L("Egais.Rests.ActPosition.FormB"), KeyboardFactory.stringKeyboard(KeyboardLayout.ENG))
                .<CardInput>required()
                .init(position.getInformF2RegId());

        entity.addItems(
                new CardGroup(CardGroup.Type.FLOW)
                        .addItems(new CardItem[]{price}), form1, form2
        );
    }

    @Override
    protected void fillForm(SearchProductResultItem item) {
        super.fillForm(item);
        // A product picked in search replaces both form ids in the inputs, on top of the fields
        // the base fills.
        form1.setInputValue(item.getForm1());
        form2.setInputValue(item.getForm2());
    }

    @Override
    protected String getForm2() {
        // A blank or whitespace-only input yields null rather than an empty string.
        return StringUtils.trimToNull(form2.getResult());
    }

    @Override
    protected void setRestQuantity(BigDecimal restQuantity) {
        this.restQuantity = restQuantity;
    }

    @Override
    protected boolean isExciseBarcodesVisible() {
        return false;
    }

    @Override
    protected RestsType getRestsType() {
        return RestsType.WAREHOUSE;
    }

    /**
     * The copies run only after the base validation and save succeed; the form ids are stored as
     * entered, without the trimming that getForm2 applies.
     */
    @Override
    protected boolean validateAndSave() {
        boolean result = super.validateAndSave();
        if (result) {
            position.setRestQuantity(this.restQuantity);
            position.setPrice(BigDecimalConverter.fromString(price.getResult(),null));
            position.setInformF1RegId(form1.getResult());
            position.setInformF2RegId(form2.getResult());
        }
        return result;
    }
}
