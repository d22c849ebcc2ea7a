/*
 * Turns one configured value into discounts on a purchase. A PERCENT value goes on each eligible
 * position; a FIXSUMM or ROUND value becomes a single purchase-level discount. getApplyObjects
 * first requires errors() to return null, so a null type or a null or negative value blocks every
 * discount. It then reads two per-position entries from the calculation session: a skip flag
 * stored under the position id, and an optional count limit stored under "count" plus the id.
 */
package ru.garveza.setv6.discounts.plugins;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.vallera.discounts.ActionType;
import ru.vallera.discounts.enums.ActionPluginRegistry;
import ru.vallera.loyal.calculation.CalculateSession;
import ru.vallera.loyal.check.Position;
import ru.vallera.loyal.check.Purchase;
import ru.vallera.loyal.check.discount.DiscountPositionEntity;
import ru.vallera.loyal.check.discount.DiscountPurchaseEntity;
import ru.vallera.loyal.check.discount.DiscountType;
import ru.vallera.loyal.interfaces.IApplyObjectPlugin;

public class DiscountActionResult implements IApplyObjectPlugin, Serializable {

    private static final long serialVersionUID = -4732266378892802559L;

    public static enum ValueType {
        PERCENT, FIXSUMM, ROUND
    }

    private ValueType valueType;
    private Long value;

    public DiscountActionResult() {
        super();
    }

    public DiscountActionResult(ValueType valueType) {
        super();
        this.valueType = valueType;
    }

    public DiscountActionResult(ValueType valueType, Long value) {
        super();
        this.valueType = valueType;
        this.value = value;
    }

    /**
     * Only PERCENT takes the per-position branch; FIXSUMM and ROUND produce one discount on the
     * whole purchase.
     */
    private boolean isPositionDiscount() {
        return (valueType == ValueType.PERCENT);
    }

    @Override
    public boolean getApplyObjects(CalculateSession session, Purchase purchase, String advertisingActionGUID,
                                   Long pluginNumber) {
        if (purchase == null || errors() != null || advertisingActionGUID == null || pluginNumber == null )
            return false;

        boolean result = false;

        if (isPositionDiscount()) {
            for (Position position : purchase.getPositions()) {
                // A position is skipped when the session holds Boolean.FALSE under its id as a
                // string; for example, id 42 is looked up as "42".
                if (position.getId() == null || Boolean.FALSE.equals(session.get(Long.toString(position.getId()))) )
                    continue;
                if (position.getGoods() == null || !position.getGoods().getProductType().isDiscountApplicable())
                    continue;

                // A session count that is missing or larger than the position count falls back to
                // the whole count. For example, a session count of 5000 with a position count of
                // 3000 gives 3000.
                Long count = (Long) session.get("count" + position.getId());
                if (count == null || count > position.getCount())
                    count = position.getCount();

                // A zero count adds no discount and leaves result unchanged.
                if (count == 0)
                    continue;

                DiscountPositionEntity discount = new DiscountPositionEntity();
                discount.setAdvertisingActionGUID(advertisingActionGUID);
                discount.setPluginNumber(pluginNumber);
                discount.setCount(count);
                discount.setActionType(ActionType.SECOND_PRICE);
                if (valueType == ValueType.PERCENT) {
                    discount.setValue(value);
                    discount.setType(DiscountType.PERCENT);
                }

                position.addPositionDiscount(discount);
                // The method returns true only if at least one position got a discount; with no
                // eligible positions it returns false.
                result = true;
            }
        } else {
            DiscountPurchaseEntity discount = new DiscountPurchaseEntity();
            discount.setAdvertisingActionGUID(advertisingActionGUID);
            discount.setPluginNumber(pluginNumber);
            discount.setValue(value);
            if (valueType == ValueType.FIXSUMM) {
                discount.setType(DiscountType.SUM);
            } else if (valueType == ValueType.ROUND) {
                // A ROUND discount is added only when the purchase's operation type is true;
                // otherwise nothing is added and false is returned.
                if (!purchase.getOperationType()) {
                    return false;
                } else {
                    discount.setType(DiscountType.ROUND);
                }
            } else {
                return false;
            }

            purchase.addPurchaseDiscount(discount);
            result = true;
        }
        return result;
    }

    @Override
    public List<String> errors() {
        List<String> errors = new ArrayList<String>();

        if (valueType == null)
            errors.add("Error param valueType");

        // Each of the three types needs a non-negative value. A null type is reported only by the
        // check above, since it matches none of these.
        if ((valueType == ValueType.FIXSUMM || valueType == ValueType.PERCENT || valueType == ValueType.ROUND)
            && (value == null || value < 0)) {
            errors.add("Error param value");
        }

        return (errors.isEmpty() ? null : errors);
    }

    public ActionPluginRegistry getPluginType() {
        switch (valueType) {
        case FIXSUMM:
            return ActionPluginRegistry.APPLY_OBJECT_FIX_SUM;
        case ROUND:
            return ActionPluginRegistry.APPLY_OBJECT_ROUND;
        case PERCENT:
            return ActionPluginRegistry.APPLY_OBJECT_PERCENT;
        default:
            return ActionPluginRegistry.APPLY_OBJECT_UNDEFINED;
        }
    }

    public String getPluginName() {
        return null;
    }

	public DiscountType getDiscountType() {
		DiscountType discountType;
		// Calling equals on the constant lets a null valueType reach the final branch, which
		// yields SUM.
		if (ValueType.PERCENT.equals(valueType))
			discountType = DiscountType.PERCENT;
		else if (ValueType.FIXSUMM.equals(valueType))
			discountType = DiscountType.SUM;
		else if (ValueType.ROUND.equals(valueType))
			discountType = DiscountType.ROUND;
		else
			discountType = DiscountType.SUM; // anyway
		return discountType;
    }

}
