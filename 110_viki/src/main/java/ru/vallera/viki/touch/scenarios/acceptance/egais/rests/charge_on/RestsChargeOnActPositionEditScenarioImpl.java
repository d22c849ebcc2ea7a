/*
 * Extends the act position card with "form A" inputs (bottling date, invoice quantity, invoice
 * number, invoice date) and a group for excise stamp registration (fix date and fix number), and
 * writes them back to the position on save. createCard first builds the base card, then fills each
 * new input from the position's current values and appends the groups to the inherited entity. A
 * product code change handler keeps the excise group, the excise barcode list and the quantity
 * field in step with the chosen product. validateAndSave runs the base checks first and copies the
 * new fields into the position only if they pass.
 */
package ru.vallera.viki.touch.scenarios.acceptance.egais.rests.charge_on;

import java.math.BigDecimal;

import ru.vallera.pos.check.BigDecimalConverter;
import ru.vallera.pos.egais.EgaisUtils;
import ru.vallera.pos.egais.rests.EgaisRestsActPosition;
import ru.vallera.utils.EgaisDateConverter;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.charge_on.RestsChargeOnActPositionEditScenario;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardLayout;
import ru.vallera.viki.gwt.entities.dialog.card.CardGroup;
import ru.vallera.viki.gwt.entities.dialog.card.CardInput;
import ru.vallera.viki.gwt.entities.dialog.card.CardItem;
import ru.vallera.viki.gwt.keyboard.KeyboardFactory;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.scenarios.acceptance.egais.rests.RestsActPositionEditScenarioImpl;

/**
 * Добавление/редактирование позиции в акте постановки на баланс
 */
public class RestsChargeOnActPositionEditScenarioImpl
        extends RestsActPositionEditScenarioImpl implements RestsChargeOnActPositionEditScenario {

    /** Срок розлива */
    private CardInput bottlingDate;
    /** Количество по накладной */
    private CardInput ttnQuantity;
    /** Дата накладной */
    private CardInput ttnDate;
    /** Номер накладной */
    private CardInput ttnNumber;
    /** Дата постановки акцизной марки */
    private CardInput egaisFixDate;
    /** Номер постановки акцизной марки */
    private CardInput egaisFixNumber;

    @Override
    protected void createCard(EgaisRestsActPosition position) {
        // The base card is built first, so its items come before the form A group and the excise
        // group added below.
        super.createCard(position);
        // срок розлива
        bottlingDate = new CardInput(V.L("Egais.Rests.ActPosition.BottlingDate"), KeyboardFactory.dateKeyboard())
                .required()
                .init(EgaisDateConverter.toString(position.getBottlingDate()));
        // Besides being required, the text must be accepted by EgaisDateConverter.isEgaisDate,
        // otherwise the localized "date forbidden" message is shown; the invoice date and the fix
        // date use the same rule.
        bottlingDate.getValidator().and(EgaisDateConverter::isEgaisDate, V.L("Egais.Rests.ActPosition.Date.Forbidden"));
        // количество по накладной
        ttnQuantity = new CardInput(V.L("Egais.Rests.ActPosition.ttnQuantity"), KeyboardFactory.doubleKeyboard(Integer.MAX_VALUE))
                .required()
                .init(BigDecimalConverter.toString(position.getTTNQuantity()));
        // The entered text must parse to a number strictly greater than zero: "0" and "0.000"
        // fail, "1.5" passes.
        ttnQuantity.getValidator().and(c -> BigDecimalConverter.fromString(c).compareTo(BigDecimal.ZERO) > 0, V.L("Egais.Rests.ActPosition.ttnQuantity.Forbidden"));
        // дата накладной
        ttnDate = new CardInput(V.L("Egais.Rests.ActPosition.ttnDate"), KeyboardFactory.dateKeyboard())
                .required()
                .init(EgaisDateConverter.toString(position.getTTNDate()));
        ttnDate.getValidator().and(EgaisDateConverter::isEgaisDate, V.L("Egais.Rests.ActPosition.Date.Forbidden"));
        // номер накладной
        ttnNumber = new CardInput(V.L("Egais.Rests.ActPosition.ttnNumber"), KeyboardFactory.stringKeyboard(KeyboardLayout.RU))
                .required()
                .init(position.getTTNNumber());
        // форма А
        entity.addItems(new CardItem<?>[]{new CardGroup(V.L("Egais.Rests.ActPosition.FormA"), CardGroup.Type.FLOW)
                .setItems(new CardItem<?>[] {
                        bottlingDate, ttnQuantity, ttnNumber, ttnDate })});
        // дата постановки
        egaisFixDate = new CardInput(V.L("Egais.Rests.ActPosition.EgaisFixDate"), KeyboardFactory.dateKeyboard())
                .required()
                .init(EgaisDateConverter.toString(position.getEGAISFixDate()));
        egaisFixDate.getValidator().and(EgaisDateConverter::isEgaisDate, V.L("Egais.Rests.ActPosition.Date.Forbidden"));
        // номер постановки
        egaisFixNumber = new CardInput(V.L("Egais.Rests.ActPosition.EgaisFixNumber"), KeyboardFactory.stringKeyboard(KeyboardLayout.RU))
                .required()
                .init(position.getEGAISFixNumber());
        // группа для акцизной марки
        CardGroup egaisGroup = new CardGroup().setItems(new CardItem<?>[] { egaisFixNumber, egaisFixDate });
        // The initial visibility depends only on whether the position's product code is an excise
        // one, while the change handler below also requires isExciseBarcodesVisible().
        egaisGroup.setVisible(EgaisUtils.isExcise(position.getProductVCode()));
        entity.addItems(new CardItem<?>[] { egaisGroup });
        // продукт изменен
        vCode.setOnChangeValue(vCode -> {
            // For an excise product the quantity becomes read-only and is set to the number of
            // entered excise barcodes, so three scanned stamps give "3". For a non-excise product
            // it becomes editable again and keeps its current text.
            boolean isExcise = EgaisUtils.isExcise(vCode);
            egaisGroup.setVisible(isExciseBarcodesVisible() && isExcise);
            exciseBarcodes.setVisible(isExciseBarcodesVisible());
            quantity.setReadOnly(isExcise);
            if (isExcise) {
                quantity.setInputValue(String.valueOf(getEnteredExciseBarcodes().size()));
            }
        });
    }

    @Override
    protected boolean validateAndSave() {
        if (!super.validateAndSave()) {
            return false;
        }
        // The inputs are converted back from text with the same converters used to fill them. The
        // excise fix date and number are written even when their group is hidden.
        position.setBottlingDate(EgaisDateConverter.fromString(bottlingDate.getResult()))
            .setTTNQuantity(BigDecimalConverter.fromString(ttnQuantity.getResult(), null))
            .setTTNNumber(ttnNumber.getResult())
            .setTTNDate(EgaisDateConverter.fromString(ttnDate.getResult()))
            .setEGAISFixDate(EgaisDateConverter.fromString(egaisFixDate.getResult()))
            .setEGAISFixNumber(egaisFixNumber.getResult());
        return true;
    }

}
