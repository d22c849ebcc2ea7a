/*
 * Position editor for saleroom acts that put goods on the balance. It refuses new-format excise
 * stamps before the base add checks run, and it keeps the excise barcode field hidden.
 * isExciseBarcodesVisible returns false and the product change handler combines it with an AND, so
 * no product code can make the field visible.
 */
package ru.vallera.viki.touch.scenarios.acceptance.egais.rests.charge_on;

import ru.vallera.pos.egais.EgaisUtils;
import ru.vallera.pos.egais.exceptions.EgaisException;
import ru.vallera.pos.egais.rests.EgaisRestsActPosition;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.charge_on.RestsChargeOnShopActPositionEditScenario;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.scenarios.acceptance.egais.rests.RestsActPositionEditScenarioImpl;

/**
 * Добавление/редактирование позиции в акте постановки на баланс в розничном зале
 */
public class RestsChargeOnShopActPositionEditScenarioImpl
        extends RestsActPositionEditScenarioImpl implements RestsChargeOnShopActPositionEditScenario {

    @Override
    protected void canAddExciseBarcode(String exciseBarcode) throws EgaisException {
        // A new-format stamp throws with the localized "forbidden" message; any other stamp goes
        // through the base checks.
        if (EgaisUtils.isNewExcise(exciseBarcode)) {
            throw new EgaisException(V.L("Egais.Rests.ChargeOnExciseForbidden"));
        } else {
            super.canAddExciseBarcode(exciseBarcode);
        }
    }

    @Override
    protected void createCard(EgaisRestsActPosition position) {
        // After the base card is built, the product change handler is set to drive only the
        // barcode field's visibility.
        super.createCard(position);
        // продукт изменен
        vCode.setOnChangeValue(vCode -> exciseBarcodes.setVisible(isExciseBarcodesVisible() && EgaisUtils.isExcise(vCode)));
    }

    /**
     * Returning false also hides excise barcodes wherever the base editor consults this method.
     */
    @Override
    protected boolean isExciseBarcodesVisible() {
        // поле акцизных марок скрыто
        return false;
    }

}
