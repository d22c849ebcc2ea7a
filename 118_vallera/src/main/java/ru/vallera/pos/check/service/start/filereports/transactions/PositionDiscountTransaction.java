/*
 * Builds the report row for one advertising-action discount on a purchase position, using the
 * position's time and the percent position-discount type, and filling the discount fields from the
 * action's guid and value. It adds DISCOUNT_TYPE "1" only when the action's guid matches one of
 * the position's manual advertising actions.
 */
package ru.vallera.pos.check.service.start.filereports.transactions;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

import ru.vallera.pos.check.ManualPositionAdvertisingActionEntity;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.service.start.filereports.fields.BaseDiscountField;
import ru.vallera.pos.fiscalprinter.datastruct.documents.AdvertisingAction4Position;

public class PositionDiscountTransaction extends BaseDiscountTransaction {

    public PositionDiscountTransaction(PurchaseEntity purchaseEntity, PositionEntity position, AdvertisingAction4Position positionAction) {
        super(purchaseEntity);
        setDate(position.getDateTime());
        setTransactionType(TransactionType.POSITION_DISCOUNT_PERCENT);

        setDiscountFields(positionAction.getActionGuid(), positionAction.getDiscountValue());

        List<ManualPositionAdvertisingActionEntity> manualAdvertisingActions = position.getManualAdvertisingActions();
        // A null or empty list skips the loop, so DISCOUNT_TYPE is not added at all.
        if (CollectionUtils.isNotEmpty(manualAdvertisingActions)) {
            for (ManualPositionAdvertisingActionEntity manualPositionAdvertisingAction : manualAdvertisingActions) {
                if (manualPositionAdvertisingAction.getActionGuid().equals(positionAction.getActionGuid())) {
                    add(BaseDiscountField.DISCOUNT_TYPE, "1");
                    // Stopping at the first match keeps DISCOUNT_TYPE from being added more than
                    // once.
                    break;
                }
            }
        }
    }
}
