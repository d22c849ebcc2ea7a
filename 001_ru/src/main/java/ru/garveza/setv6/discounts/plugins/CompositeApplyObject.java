/*
 * Works out, for one purchase, how many units of matching positions may receive a goods discount,
 * and attaches a DiscountPositionEntity to each such position. Match rules come from a cached list
 * of CompositeRow objects, built from the explicit rows plus one single-value row per item or
 * remote id. getApplyObjects first runs errors() as a gate, then calcDiscountableQuantities fills
 * each row's quantity pool, then sorts the rows by type code. It then walks the rows and
 * positions, drawing units from the pools. The rows and their DiscountQuantity objects are shared
 * state that each call resets and uses up.
 */
package ru.garveza.setv6.discounts.plugins;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.discounts.ActionType;
import ru.vallera.discounts.enums.ActionPluginRegistry;
import ru.vallera.loyal.calculation.CalculateSession;
import ru.vallera.loyal.check.Position;
import ru.vallera.loyal.check.Purchase;
import ru.vallera.loyal.check.discount.DiscountPositionEntity;
import ru.vallera.loyal.check.discount.DiscountType;
import ru.vallera.loyal.interfaces.IApplyObjectPlugin;
import ru.vallera.loyal.model.GoodsIDType;
import ru.vallera.loyal.model.LoyMetrics;
import ru.vallera.loyal.product.LoyalGroupEntity;
import ru.vallera.loyal.product.LoyalProductEntity;
import ru.vallera.pos.currency.CurrencyHandler;

/**
 * Составная карта применения позиционной скидки
 */
public class CompositeApplyObject implements IApplyObjectPlugin, Serializable {
    private static final long serialVersionUID = 4236549860514728706L;

    /**
     * Chooses how value is turned into a discount in getApplyObjects: PERCENT is capped at 10000,
     * FIXSUMM is a per-unit amount capped at the position cost and multiplied by the count, and
     * FIXPRICE is a price capped at the position cost.
     */
    public enum ValueType {
        PERCENT,
        FIXSUMM,
        FIXPRICE
    }

    /**
     * Chooses how applyCount limits the discountable count in calcDiscountableQuantities.
     */
    public enum ApplyType {
        MIN_CONDITION,
        OVERFLOW,
        ALL
    }

    private String pluginName;
    /**
     * Each code here becomes its own one-value ITEM row when compositeRows is first built.
     */
    private Set<String> item;
    private Set<String> remoteId;
    private List<CompositeRow> rows;

    /**
     * Built lazily by getCompositeRows and kept afterwards, so changes to rows, item or remoteId
     * made after the first build do not reach it unless setCompositeRows replaces it.
     */
    private List<CompositeRow> compositeRows;
    private ValueType valueType = ValueType.PERCENT;
    private Long value;
    /**
     * A null or zero maxCount means no cap; a negative one is reported by errors().
     */
    private Long maxCount;
    private ApplyType applyType = ApplyType.ALL;
    private Long applyCount;

    public CompositeApplyObject() {
    }

    /**
     * The row itself is not stored, only its values, copied into item or remoteId. A row with
     * three values therefore later becomes three single-value rows. Row types other than ITEM and
     * REMOTE_ID add nothing, and pluginName stays null.
     */
    public CompositeApplyObject(CompositeRow compositeRow, ValueType valueType, Long value, Long maxCount, Long applyCount, ApplyType applyType) {
        switch (compositeRow.getType()) {
            case ITEM:
                getItem().addAll(compositeRow.getValues());
                break;
            case REMOTE_ID:
                getRemoteId().addAll(compositeRow.getValues());
                break;
        }
        this.valueType = valueType;
        this.value = value;
        this.maxCount = maxCount;
        this.applyCount = applyCount;
        this.applyType = applyType;
    }

    /**
     * Rows are compared as sets, so their order and any repeats are ignored. Calling
     * getCompositeRows here builds the cached list on both objects. A null valueType on the other
     * object always gives false.
     */
    @Override
    public boolean equals(Object another) {
        boolean result = false;
        CompositeApplyObject alien;
        if (another instanceof CompositeApplyObject && (alien = (CompositeApplyObject) another).getValueType() != null
                && alien.getValueType().equals(this.getValueType())
                && ((alien.getPluginName() == null && this.getPluginName() == null)
                || (alien.getPluginName() != null && alien.getPluginName().equals(this.getPluginName())))
                && new HashSet<>(alien.getCompositeRows()).equals(new HashSet<>(this.getCompositeRows()))
                && ((alien.getValue() == null && this.getValue() == null)
                || (alien.getValue() != null && alien.getValue().equals(this.getValue())))
                && ((alien.getMaxCount() == null && this.getMaxCount() == null)
                || (alien.getMaxCount() != null && alien.getMaxCount().equals(this.getMaxCount())))
                && ((alien.getApplyType() == null && this.getApplyType() == null)
                || (alien.getApplyType() != null && alien.getApplyType().equals(this.getApplyType())))
                && ((alien.getApplyCount() == null && this.getApplyCount() == null)
                || (alien.getApplyCount() != null && alien.getApplyCount().equals(this.getApplyCount())))) {
            result = true;
        }
        return result;
    }

    @Override
    public int hashCode() {
        // The row hashes are combined with XOR, so the order of the rows does not change the
        // result.
        int result = this.getValueType().ordinal() << 16;
        result ^= this.getPluginName() == null ? 0 : this.getPluginName().hashCode();
        for (CompositeRow cr : this.getCompositeRows()) {
            result ^= cr.hashCode();
        }
        result ^= this.getValue() == null ? 0 : this.getValue().hashCode();
        result ^= this.getMaxCount() == null ? 0 : this.getMaxCount().hashCode();
        result ^= this.getApplyType() == null ? 0 : this.getApplyType().ordinal();
        result ^= this.getApplyCount() == null ? 0 : this.getApplyCount().hashCode();
        return result;
    }

    private String getId() {
        // The plugin name is cut to 61 characters, or "(NULL)" is used when it is absent, followed
        // by the hash in brackets. For example, a name "Promo" with hash 42 gives "Promo(42)".
        return String.format("%s(%s)", this.getPluginName() == null ? "(NULL)" : StringUtils.left(this.getPluginName(), 61), this.hashCode());
    }

    private String getCompositeRowFullId(CompositeRow cr) {
        // Used as the discountFullId of each created discount, so discounts from different rows of
        // the same object carry different ids.
        return this.getId() + ":" + cr.getId();
    }

    /**
     * Returns null, not an empty list, when nothing is wrong; getApplyObjects tests for null. A
     * value of zero passes. Each row reports at most one blank-value message, because of the
     * break.
     */
    @Override
    public List<String> errors() {
        List<String> errors = new ArrayList<>();
        if (this.valueType == null) {
            errors.add("Error param valueType");
        }
        if (this.value == null || this.value < 0L) {
            errors.add("Error param value");
        }
        if (this.maxCount != null && this.maxCount < 0L) {
            errors.add("Error param maxCount");
        }
        for (CompositeRow compositeRow : this.getCompositeRows()) {
            for (String value : compositeRow.getValues()) {
                if (StringUtils.isBlank(value)) {
                    errors.add("Composite row " + compositeRow + " must be without empty values");
                    break;
                }
            }
        }
        return errors.isEmpty() ? null : errors;
    }

    private List<CompositeRow> sortCompositeRowsByPriority(List<CompositeRow> rows) {
        // Sorts the cached list in place by ascending type code. List.sort is stable, so rows of
        // equal type keep their build order. The row with the lowest code is served first in
        // getApplyObjects.
        rows.sort(Comparator.comparingInt(o -> o.getType().code));
        return rows;
    }

    /**
     * Two passes. The first totals, per row, the counts of discount-applicable positions that
     * match it, so a position matching two rows counts in both. The second turns each total into a
     * discountable count. Example with a total of 5 and applyCount 2: MIN_CONDITION gives 5,
     * because 5 ≥ 2; OVERFLOW gives 3; ALL gives 5. A maxCount of 4 then lowers any of these to 4.
     */
    private void calcDiscountableQuantities(Purchase purchase) {
        for (CompositeRow row : this.getCompositeRows()) {
            // Clearing first matters because the rows are cached, and pools left over from an
            // earlier purchase would otherwise add up.
            row.getDiscountQuantity().clean();
            for (Position position : purchase.getPositions()) {
                if (position.getGoods().getProductType().isDiscountApplicable() && validGoods(position.getGoods(), row)) {
                    row.getDiscountQuantity().setAvailableCount(row.getDiscountQuantity().getAvailableCount() + position.getCount());
                }
            }
        }
        for (CompositeRow row : this.getCompositeRows()) {
            // Rows with no matching units keep the zero discountable count that clean() set.
            if (row.getDiscountQuantity().getAvailableCount() > 0L) {
                long discountableCount = 0L;
                switch (this.getApplyType()) {
                    case MIN_CONDITION:
                        if (row.getDiscountQuantity().getAvailableCount() >= this.getApplyCount()) {
                            discountableCount = row.getDiscountQuantity().getAvailableCount();
                        }
                        break;
                    case OVERFLOW:
                        discountableCount = row.getDiscountQuantity().getAvailableCount() - this.getApplyCount();
                        if (discountableCount < 0L) {
                            discountableCount = 0L;
                        }
                        break;
                    case ALL:
                        discountableCount = row.getDiscountQuantity().getAvailableCount();
                        break;
                }
                if (this.getMaxCount() != null && this.getMaxCount() > 0L) {
                    discountableCount = Math.min(this.getMaxCount(), discountableCount);
                }
                row.getDiscountQuantity().setDiscountableCount(discountableCount);
            }
        }
    }

    /**
     * Blank values are skipped. For ITEM, a value matches the goods marking or the code of the
     * goods group or of any super-group up the chain. For REMOTE_ID, it matches the remote id. All
     * comparisons ignore case.
     */
    private boolean validGoods(LoyalProductEntity goods, CompositeRow row) {
        for (String value : row.getValues()) {
            if (StringUtils.isNotBlank(value)) {
                switch (row.getType()) {
                    case ITEM:
                        if (goods.getMarkingOfTheGood().equalsIgnoreCase(value)) {
                            return true;
                        }
                        LoyalGroupEntity goodsGroup = goods.getGroup();
                        // When the goods have no group, the loop body does nothing and the loop
                        // ends at once.
                        do {
                            if (goodsGroup != null) {
                                if (goodsGroup.getCode() != null && goodsGroup.getCode().equalsIgnoreCase(value)) {
                                    return true;
                                }
                                goodsGroup = goodsGroup.getSuperGroup();
                            }
                        } while (goodsGroup != null);
                        break;
                    case REMOTE_ID:
                        if (goods.getRemoteId() != null && goods.getRemoteId().equalsIgnoreCase(value)) {
                            return true;
                        }
                        break;
                }
            }
        }
        return false;
    }

    @Override
    public boolean getApplyObjects(CalculateSession session, Purchase purchase, String advertisingActionGUID, Long pluginNumber) {
        if (this.errors() != null || advertisingActionGUID == null || pluginNumber == null) {
            return false;
        }
        CurrencyHandler currencyHandler = session.getCurrencyHandler();
        this.calcDiscountableQuantities(purchase);
        this.setCompositeRows(this.sortCompositeRowsByPriority(this.getCompositeRows()));
        boolean result = false;
        for (CompositeRow compositeRow : this.getCompositeRows()) {
            for (Position position : purchase.getPositions()) {
                if (this.validGoods(position.getGoods(), compositeRow)) {
                    // An optional per-position limit stored in the session under "count" plus the
                    // position id. It is used only when it does not exceed the position count.
                    Long positionDiscountableCount = (Long) session.get("count" + position.getId());
                    if (positionDiscountableCount == null || positionDiscountableCount > position.getCount()) {
                        positionDiscountableCount = position.getCount();
                    }
                    positionDiscountableCount = Math.min(positionDiscountableCount, compositeRow.getDiscountQuantity().getDiscountableCount());
                    // The row pool is reduced by the full amount taken here, before discounts
                    // already on the position from the same action are subtracted below. Example:
                    // no session limit, position count 3, pool 5 gives 3 units and leaves 2 in the
                    // pool. One existing discount of count 1 from this action then leaves 2 units
                    // to discount.
                    compositeRow.getDiscountQuantity().subtractDiscountableCount(positionDiscountableCount);
                    if (position.getDiscountBatch() != null && position.getDiscountBatch().getDiscounts() != null) {
                        for (DiscountPositionEntity discount : position.getDiscountBatch().getDiscounts()) {
                            if (advertisingActionGUID.equals(discount.getAdvertisingActionGUID())) {
                                positionDiscountableCount = positionDiscountableCount - discount.getCount();
                            }
                        }
                    }
                    // Positions left with no units get no new discount, but the units taken from
                    // the pool stay spent.
                    if (positionDiscountableCount <= 0L) continue;
                    DiscountPositionEntity discount = new DiscountPositionEntity();
                    discount.setAdvertisingActionGUID(advertisingActionGUID);
                    discount.setPluginNumber(pluginNumber);
                    discount.setValue(this.value);
                    discount.setCount(positionDiscountableCount);
                    discount.setActionType(ActionType.DISCOUNT_GOODS);
                    discount.setDiscountFullId(this.getCompositeRowFullId(compositeRow));
                    switch (this.valueType) {
                        case PERCENT:
                            discount.setType(DiscountType.PERCENT);
                            // The percent value is capped at 10000.
                            if (discount.getValue() > 10000L) {
                                discount.setValue(10000L);
                            }
                            break;
                        case FIXSUMM:
                            // The per-unit amount is capped at the position cost, then multiplied
                            // by the count and divided by COUNT_PRECISION, giving a rounded total
                            // sum. Example: value 50 with cost 40 gives 40 per unit, and a count
                            // of 2 × COUNT_PRECISION gives 80 before rounding.
                            if (position.getCost() < discount.getValue()) {
                                discount.setValue(position.getCost());
                            }
                            discount.setType(DiscountType.SUM);
                            discount.setValue(currencyHandler.round(((double)(discount.getValue() * positionDiscountableCount)) / LoyMetrics.COUNT_PRECISION));
                            break;
                        case FIXPRICE:
                            discount.setType(DiscountType.PRICE);
                            // The fixed price is never set above the position cost.
                            discount.setValue(Math.min(discount.getValue(), position.getCost()));
                            break;
                        default:
                            continue;
                    }
                    position.addPositionDiscount(discount);
                    result = true;
                }
            }
        }
        return result;
    }

    private ApplyType getApplyType() {
        return applyType;
    }

    private Long getApplyCount() {
        return applyCount;
    }

    /**
     * Created on first use, so the constructor can add to it directly.
     */
    public Set<String> getItem() {
        if (item == null) {
            item = new HashSet<>();
        }
        return item;
    }

    public void setItem(Set<String> item) {
        this.item = item;
    }

    private Set<String> getRemoteId() {
        if (remoteId == null) {
            remoteId = new HashSet<>();
        }
        return remoteId;
    }

    /**
     * The cached order is: explicit rows first, then item rows, then remote-id rows. The last two
     * follow HashSet iteration order, which is unspecified.
     */
    private List<CompositeRow> getCompositeRows() {
        if (compositeRows == null) {
            compositeRows = new ArrayList<>();
            compositeRows.addAll(this.getRows());
            for (String item : this.getItem()) {
                compositeRows.add(new CompositeRow(Arrays.asList(item), GoodsIDType.ITEM));
            }
            for (String remId : this.getRemoteId()) {
                compositeRows.add(new CompositeRow(Arrays.asList(remId), GoodsIDType.REMOTE_ID));
            }
        }
        return compositeRows;
    }

    public List<CompositeRow> getRows() {
        if (rows == null) {
            rows = new ArrayList<>();
        }
        return rows;
    }

    public void setRows(List<CompositeRow> rows) {
        this.rows = rows;
    }

    public void setCompositeRows(List<CompositeRow> compositeRows) {
        this.compositeRows = compositeRows;
    }

    public Long getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(Long maxCount) {
        this.maxCount = maxCount;
    }

    /**
     * Each of the three ValueType constants returns inside the switch.
     */
    public ActionPluginRegistry getPluginType() {
        switch (valueType) {
            case PERCENT:
                return ActionPluginRegistry.APPLY_OBJECT_GOODS_PERCENT;
            case FIXSUMM:
                return ActionPluginRegistry.APPLY_OBJECT_GOODS_FIX_SUM;
            case FIXPRICE:
                return ActionPluginRegistry.APPLY_OBJECT_GOODS_FIX_PRICE;
        }
        return ActionPluginRegistry.APPLY_OBJECT_GOODS_UNDEFINED;
    }

    public ValueType getValueType() {
        return valueType;
    }

    public void setValueType(ValueType valueType) {
        this.valueType = valueType;
    }

    public String getPluginName() {
        return pluginName;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    public Long getValue() {
        return value;
    }

    public void setValue(Long value) {
        this.value = value;
    }

    /**
     * FIXSUMM falls to the default and maps to SUM, the same type getApplyObjects sets for it.
     */
    public DiscountType getDiscountType() {
        switch (valueType) {
            case PERCENT:
                return DiscountType.PERCENT;
            case FIXPRICE:
                return DiscountType.PRICE;
            default:
                return DiscountType.SUM;
        }
    }
}
