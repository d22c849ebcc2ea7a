/*
 * Turns a configured discount kind and amount into discount records attached to a purchase during
 * a loyalty calculation. getApplyObjects first refuses to act when errors() reports a bad
 * configuration. For PERCENT it adds a discount to each eligible position, limited by a count the
 * session may hold under "count" plus the position id. For FIXSUMM or ROUND it adds one discount
 * to the whole purchase. getPluginType and getDiscountType map the same ValueType onto registry
 * and discount-type constants.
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

/**
 * valueType and value are the whole configuration, and value is passed unchanged into each created
 * discount.
 */
public class DiscountActionResult implements IApplyObjectPlugin, Serializable {
    private static final long serialVersionUID = -4732266378892802559L;

    private ValueType valueType;
    private Long value;

    public enum ValueType {PERCENT, FIXSUMM, ROUND}

    public DiscountActionResult() {
    }

    public DiscountActionResult(ValueType valueType) {
        this.valueType = valueType;
    }

    public DiscountActionResult(ValueType valueType, Long value) {
        this.valueType = valueType;
        this.value = value;
    }

    private boolean isPositionDiscount() {
        return valueType == ValueType.PERCENT;
    }

    @Override
    public boolean getApplyObjects(CalculateSession session, Purchase purchase, String advertisingActionGUID, Long pluginNumber) {
        // errors() returns null only when valueType is set and value is non-negative, so a
        // misconfigured instance never adds discounts.
        if (purchase == null || errors() != null || advertisingActionGUID == null || pluginNumber == null)
            return false;

        boolean result = false;

        if (isPositionDiscount()) {
            for (Position position : purchase.getPositions()) {
                // A position is skipped when the session stores Boolean.FALSE under its id, or
                // when its goods are missing or their product type is not discount-applicable.
                if (position.getId() == null || Boolean.FALSE.equals(session.get(Long.toString(position.getId())))
                        || position.getGoods() == null || !position.getGoods().getProductType().isDiscountApplicable())
                    continue;
                Long count = (Long) session.get("count" + position.getId());

                // The session count is capped at the position's own count: a session count of 5 on
                // a position of 3 gives 3, and a missing session count covers the whole position.
                if (count == null || count > position.getCount())
                    count = position.getCount();

                // A zero count means no units of this position take the discount, so nothing is
                // added for it.
                if (count == 0) {
                    continue;
                }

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
                // ROUND is applied only when the purchase's operation type is true; otherwise
                // nothing is added and false is returned.
                if (!purchase.getOperationType()) {
                    return false;
                }
                discount.setType(DiscountType.ROUND);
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

        if ((valueType == ValueType.FIXSUMM || valueType == ValueType.PERCENT || valueType == ValueType.ROUND) &&
                (value == null || value < 0))
            errors.add("Error param value");

        // The result is null rather than an empty list when the configuration is valid, which is
        // what the null check in getApplyObjects relies on.
        return errors.isEmpty() ? null : errors;
    }

    public ActionPluginRegistry getPluginType() {
        // valueType must be set before calling this, because switching on a null enum throws
        // NullPointerException.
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
        if (ValueType.PERCENT.equals(valueType)) {
            return DiscountType.PERCENT;
        }
        if (ValueType.FIXSUMM.equals(valueType)) {
            return DiscountType.SUM;
        }
        if (ValueType.ROUND.equals(valueType)) {
            return DiscountType.ROUND;
        }
        // A null valueType falls through to SUM here.
        return DiscountType.SUM;
    }
}
