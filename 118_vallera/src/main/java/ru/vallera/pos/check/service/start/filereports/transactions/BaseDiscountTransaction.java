/*
 * Fills the discount columns of a purchase discount row, splitting a numeric action identifier
 * into a scheme code and a discount code.
 */
package ru.vallera.pos.check.service.start.filereports.transactions;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.service.start.filereports.fields.BaseDiscountField;

public class BaseDiscountTransaction extends BasePurchaseTransaction {
    public static final long SCHEME_CODE_OFFSET = 1_000_000_000L;
    public static final String MANUAL_DISCOUNT = "1";
    public static final String AUTO_DISCOUNT = "2";

    protected BaseDiscountTransaction(PurchaseEntity purchase) {
        super(purchase);
    }

    protected void setDiscountFields(String actionGuid, long discountValue) {
        // A numeric identifier such as 3000000045 splits into scheme code 3, the quotient by one
        // billion, and discount code 45, the remainder. A non-numeric identifier leaves both
        // columns unset.
        if (StringUtils.isNumeric(actionGuid)) {
            long longGuid = Long.parseLong(actionGuid);
            add(BaseDiscountField.DISCOUNT_CODE, Long.toString(longGuid % SCHEME_CODE_OFFSET));
            add(BaseDiscountField.DISCOUNT_SCHEME_CODE, Long.toString(longGuid / SCHEME_CODE_OFFSET));
        }
        // Gets the refund minus sign from BasePurchaseTransaction, so a refunded discount of 150
        // is written as a negative sum.
        addSignSum(BaseDiscountField.DISCOUNT_SUM, discountValue);

        // This always writes the automatic type; MANUAL_DISCOUNT is never written here.
        add(BaseDiscountField.DISCOUNT_TYPE, AUTO_DISCOUNT);
    }
}
