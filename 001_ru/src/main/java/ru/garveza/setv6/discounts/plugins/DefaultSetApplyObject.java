package ru.garveza.setv6.discounts.plugins;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.discounts.ActionType;
import ru.vallera.discounts.enums.ActionPluginRegistry;
import ru.vallera.loyal.calculation.CalculateSession;
import ru.vallera.loyal.check.Position;
import ru.vallera.loyal.check.Purchase;
import ru.vallera.loyal.check.discount.DiscountPositionEntity;
import ru.vallera.loyal.check.discount.DiscountType;
import ru.vallera.loyal.interfaces.IApplyObjectPlugin;
import ru.vallera.pos.check.BigDecimalConverter;
import ru.vallera.pos.currency.CurrencyHandler;

/**
 * Base SET action: forms sets of goods out of the purchase's positions
 * and applies discounts to the positions which form the sets.
 */
public abstract class DefaultSetApplyObject implements IApplyObjectPlugin {

    private static final Logger log = LoggerFactory.getLogger(DefaultSetApplyObject.class);

    /** Plugin logical name. */
    private String name;

    /** The maximum number of sets to form (in thousandths). */
    private Long maxCount;

    /**
     * Cost of one set; when null, the rows' values are applied instead.
     */
    protected Long setCost;


    public static enum ValueType {

        PERCENT,
        FIXPRICE

    }

    private ValueType valueType = ValueType.PERCENT;

    private List<Row> rows = new ArrayList<Row>();

    /**
     * Multiplier of counts (counts are stored in thousandths).
     */
    private static final double COUNT_ORDER = 1000.0;

    /**
     * Percent values above this one are divided by 100.
     */
    private static final long PERCENT_ORDER = 10000;



    public DefaultSetApplyObject() {
    }


    public DefaultSetApplyObject(String name, Long maxCount, Long setCost, ValueType valueType, List<Row> rows) {
        this.name = name;
        this.maxCount = maxCount;
        this.setCost = setCost;
        this.valueType = valueType;
        this.rows = rows;
    }

    /**
     * @return the maximum number of sets to form for this action,
     * or null if it is not limited (max count is null or 0).
     */
    private Long getEffectiveCeiling() {
        // A max count of null or 0 means no ceiling. Otherwise it is in thousandths, and integer
        // division turns it into whole sets, so 2500 gives 2.
        Long result = (getMaxCount() == null || getMaxCount() == 0 ? null : getMaxCount());
        if (result != null)
            result = (long) (result / COUNT_ORDER);
        return result;
    }

    @Override
    public List<String> errors() {
        List<String> errors = new ArrayList<String>();

        if (valueType == null)
            errors.add("Error param valueType");

        if (maxCount != null && maxCount < 0)
            errors.add("Error param maxCount");

        if (setCost != null && setCost < 0)
            errors.add("Error param setCost");

        if (rows == null) {
            errors.add("Error param rows");

        } else {
            for (Row row : rows) {
                if (row.getCount() == null || row.getCount() <= 0)
                    errors.add("Error param row count");
                // Row values are only checked when there is no set cost. In that case a null value
                // is stored back into the row as 0, so this check can only report negatives.
                if (setCost == null) {
                    if (row.getValue() == null)
                        row.setValue(0L);
                    if (row.getValue() == null || row.getValue() < 0)
                        errors.add("Error param row value");
                }
            }
        }


        // Returns null, not an empty list, when everything is valid. validate() and callers test
        // for null.
        return (errors.isEmpty() ? null : errors);
    }

    /**
     * Returns a copy of the positions without nulls, positions without ID
     * and positions sifted out by GoodsCountCondition.
     *
     * @param positions
     * @param session
     * @return new list of positions available for processing
     */
    private List<Position> getFilteredPositions(List<Position> positions, CalculateSession session) {
        // Works on a copy, so removing entries never changes the purchase's own list.
        List<Position> result = new ArrayList<Position>(positions);

        for (Iterator<Position> it = result.iterator(); it.hasNext();) {
            Position next = it.next();

            if (next == null) {
                log.warn("getFilteredPositions: NULL was detected in the list of positions!");
                it.remove();

            } else if (next.getId() == null) {
                log.warn("getFilteredPositions: POSITION without ID was detected!");
                it.remove();

            } else if (Boolean.FALSE.equals(session.get(Long.toString(next.getId())))) {
                log.trace("removing position [{}] from further evaluation because it was sifted out by GoodsCountCondition", next);
                it.remove();
            }
        }

        return result;
    }

    /**
     * Applies discounts depending on <b>the presence</b> of set cost.
     */
    protected boolean applyDiscounts(Map<Row, Map<Position, Long>> set, CurrencyHandler currencyHandler,
                                     Long pluginNumber, String advertisingActionGUID) {
        if (setCost != null)
            return discountWithSetCost(set, currencyHandler, pluginNumber, advertisingActionGUID);
        else
            return discountWithoutSetCost(set, currencyHandler, pluginNumber, advertisingActionGUID);
    }

    /**
     * Distributes the difference between the original sum of the set's positions
     * and the cost of the formed sets among the positions, proportionally to their sums.
     *
     * @param set              positions which form the sets -- may NOT be null or empty!
     * @param currencyHandler  used for sums and rounding.
     * @param pluginNumber     the number of the specific SET plugin.
     * @param advertisingActionGUID the GUID of the specific action instance.
     * @return false if the set cost is not less than the original sum of the positions.
     */
    boolean discountWithSetCost(Map<Row, Map<Position, Long>> set, CurrencyHandler currencyHandler,
                                Long pluginNumber, String advertisingActionGUID) {
        /** The total number of items of the first row. */
        long affectedCount = 0;

        // The number of sets comes from the first row in the map's iteration order. The map must
        // not be empty, or next() throws NoSuchElementException.
        Entry<Row, Map<Position, Long>> rowEntry = set.entrySet().iterator().next();

        for (Long count : rowEntry.getValue().values()) {
            affectedCount += count;
        }


        // Integer division, and both counts use the same units. A first-row total of 5000 with a
        // row count of 2000 gives 2 sets. errors() rejects a row count of zero or less.
        long sets_number = affectedCount / rowEntry.getKey().getCount();
        long sets_cost = setCost * sets_number;


        // One position may serve several rows, so its counts are summed into a single entry.
        Map<Position, Long> affectedPositions = new HashMap<Position, Long>();
        for (Map<Position, Long> posEntries : set.values())
            for (Entry<Position, Long> posEntry : posEntries.entrySet())
                affectedPositions.merge(posEntry.getKey(), posEntry.getValue(), Long::sum);


        long originalSetSum = 0;
        for (Entry<Position, Long> posEntry : affectedPositions.entrySet()) {
            originalSetSum += currencyHandler.getPositionSum(posEntry.getKey().getCost(), posEntry.getValue());
        }


        long sets_discount = originalSetSum - sets_cost;
        // A set cost equal to or above the original sum gives no discount at all. The log guards
        // the division when no whole set was formed.
        if (sets_discount <= 0) {
            log.error("discountWithSetCost: The Action [guid: {}] is ILLEGAL: the set cost specified [{}] is greater than the sum of original costs of positions [{}]!",
                    advertisingActionGUID,
                    setCost,
                    (sets_number == 0 ? "+infinite" : originalSetSum / sets_number));
            return false;
        }


        /**
         * The discount of each position is proportional to its sum.
         * The rounding remainder is carried over to the next position
         * and what is still left is reallocated afterwards.
         */
        Map<Position, Long> distributedDiscounts = new HashMap<Position, Long>(affectedPositions.size());
        long delta = sets_discount;
        double remainder = 0;
        for (Entry<Position, Long> posEntry : affectedPositions.entrySet()) {
            // Each position's share is cost × count / quantity multiplier, taken relative to
            // originalSetSum. Sums of 600 and 400 with a discount of 100 give 60 and 40. The
            // carried remainder keeps the running total close to the exact split.
            double preciseDiscount = 1.0 * posEntry.getKey().getCost() * posEntry.getValue() * sets_discount / (originalSetSum * BigDecimalConverter.getQuantityMultiplier()) + remainder;
            long roundedDiscount = currencyHandler.round(preciseDiscount);
            distributedDiscounts.put(posEntry.getKey(), roundedDiscount);
            // delta ends up holding whatever rounding failed to distribute.
            delta -= roundedDiscount;
            remainder = preciseDiscount - roundedDiscount;
        }


        // HashMap order decides which position absorbs the leftover, so the choice is not fixed
        // between runs.
        if (delta != 0) {
            log.trace("applyDiscounts: [{}] kopecks were left un-distributed yet..", delta);

            if (delta > 0) {
                /** Add to the first position whose sum stays greater than its discount. */
                for (Entry<Position, Long> posEntry : distributedDiscounts.entrySet()) {
                    // A position is skipped if adding the leftover would make its discount reach
                    // or exceed its sum.
                    if (posEntry.getKey().getSum() <= delta + posEntry.getValue())
                        continue;
                    distributedDiscounts.put(posEntry.getKey(), posEntry.getValue() + delta);
                    delta = 0;
                    break;
                }

            } else {
                /** Take from the first discount that stays non-negative. */
                for (Entry<Position, Long> posEntry : distributedDiscounts.entrySet()) {
                    // A position is skipped if taking the leftover would make its discount
                    // negative.
                    if (posEntry.getValue() + delta < 0)
                        continue;
                    distributedDiscounts.put(posEntry.getKey(), posEntry.getValue() + delta);
                    delta = 0;
                    break;
                }
            }
        }
        // If no position could absorb the leftover, the discounts applied differ from
        // sets_discount by this amount.
        if (delta != 0) {
            log.error("applyDiscounts: [{}] kopecks were left undistributed!", delta);
        }


        for (Entry<Position, Long> posEntry : distributedDiscounts.entrySet()) {
            DiscountPositionEntity discount = new DiscountPositionEntity();
            discount.setAdvertisingActionGUID(advertisingActionGUID);
            discount.setPluginNumber(pluginNumber);
            discount.setType(DiscountType.SUM);
            discount.setValue(posEntry.getValue());
            // The count is the position's total across all rows, as merged into affectedPositions.
            discount.setCount(affectedPositions.get(posEntry.getKey()));
            discount.setActionType(ActionType.SET_GOODS);
            posEntry.getKey().addPositionDiscount(discount);
        }


        return true;
    }


    /**
     * Applies the rows' values as percent or fixed price discounts.
     *
     * @param set
     * @return false if the value type is undefined.
     */
    boolean discountWithoutSetCost(Map<Row, Map<Position, Long>> set, CurrencyHandler currencyHandler,
                                   Long pluginNumber, String advertisingActionGUID) {
        for (Entry<Row, Map<Position, Long>> rowEntry : set.entrySet()) {
            Map<Position, Long> positions = rowEntry.getValue();
            for (Entry<Position, Long> posEntry : positions.entrySet()) {

                DiscountPositionEntity discount = new DiscountPositionEntity();
                discount.setAdvertisingActionGUID(advertisingActionGUID);
                discount.setPluginNumber(pluginNumber);
                discount.setCount(posEntry.getValue());
                discount.setActionType(ActionType.SET_GOODS);

                Row rowKey = rowEntry.getKey();
                switch (valueType) {
                    case PERCENT:
                        discount.setType(DiscountType.PERCENT);

                        if (rowKey.isWithoutDiscount()) {
                            discount.setValue(0L);
                            break;
                        }

                        long value = (rowKey.getValue() == null ? 0 : rowKey.getValue());
                        // Values above 10000 are divided by 100, so 150000 becomes 1500. Values up
                        // to 10000 are used as they are.
                        if (value > PERCENT_ORDER)
                            value /= 100;
                        discount.setValue(value);
                        break;


                    case FIXPRICE:
                        discount.setType(DiscountType.SUM);

                        if (rowKey.isWithoutDiscount()) {
                            discount.setValue(0L);
                            break;
                        }

                        // The discount is the original sum minus the sum at the row price. For
                        // example, 300 at cost and 200 at the row price gives 100. A null row
                        // value means the position's own cost, which gives 0.
                        long discountValue = currencyHandler.getPositionSum(posEntry.getKey().getCost(), posEntry.getValue());
                        long price = (rowKey.getValue() == null ? posEntry.getKey().getCost() : rowKey.getValue());
                        discountValue -= currencyHandler.getPositionSum(price, posEntry.getValue());
                        // A row price above the position's cost would give a negative discount; it
                        // is clamped to 0.
                        if (discountValue < 0)
                            discountValue = 0;
                        discount.setValue(discountValue);
                        break;


                    // Returning here leaves in place any discounts already added to earlier
                    // positions.
                    default:
                        log.error("applyDiscounts: ILLEGAL discount type: {}", valueType);
                        return false;
                }
                posEntry.getKey().addPositionDiscount(discount);
            }
        }

        return true;
    }

    private boolean validate(Purchase purchase, String advertisingActionGUID, Long pluginNumber) {
        return purchase != null && purchase.getPositions() != null &&
               errors() == null &&
               advertisingActionGUID != null &&
               pluginNumber != null;
    }

    @Override
    public boolean getApplyObjects(CalculateSession session, Purchase purchase,
                                   String advertisingActionGUID, Long pluginNumber) {

        if (!validate(purchase, advertisingActionGUID, pluginNumber))
            return false;


        CurrencyHandler currencyHandler = session.getCurrencyHandler();

        List<Position> filteredPositions = getFilteredPositions(purchase.getPositions(), session);
        Long maxSetsCount = getEffectiveCeiling();
        GenerateSetsStrategy strategy = GenerateSetsStrategyFactory.getStrategy(getRows());


        /** Sets formed regardless of the goods already used in other sets. */
        Map<Row, Map<Position, Long>> set = strategy.getSets(session, getRows(), filteredPositions, maxSetsCount, null);
        // A null result means no sets could be formed, and the action does not apply.
        if (set == null)
            return false;


        /** Sets formed out of the goods not used in other sets yet; preferred unless they contain fewer goods. */
        Map<String, Long> alreadyInSets = getAlreadyInSets(session);
        // A null alreadyInSets makes this the same call as the first pass.
        Map<Row, Map<Position, Long>> set2 = strategy.getSets(session, getRows(), filteredPositions, maxSetsCount, alreadyInSets);
        // On a tie the set built from unused goods wins.
        if (getProductsCountInSet(set2) >= getProductsCountInSet(set))
            set = set2;
        else
            log.warn("action [guid: {}] was forced to RE-USE some goods which formed other sets already. So, some actions will loose competition and some sets will not be formed!", advertisingActionGUID);


        boolean result = applyDiscounts(set, currencyHandler, pluginNumber, advertisingActionGUID);
        // Goods are marked as used even when applyDiscounts returned false.
        markAsUsedInSets(session, set);

        return result;
    }


    /**
     * @param set
     * @return the total count of goods in the set
     */
    private static long getProductsCountInSet(Map<Row, Map<Position, Long>> set) {
        long result = 0;

        if (set == null || set.isEmpty())
            return result;

        for (Map<Position, Long> ps : set.values()) {

            if (ps != null && !ps.isEmpty()) {

                for (Map.Entry<Position, Long> posEntry : ps.entrySet()) {

                    if (posEntry.getKey() != null && posEntry.getValue() != null)
                        result += posEntry.getValue();
                }
            }
        }

        return result;
    }

    /**
     * @return the counts of goods already used in sets, or null if they can not be obtained.
     */
    private Map<String, Long> getAlreadyInSets(CalculateSession session) {
            // Any failure, including a missing process or processing session, is logged and
            // treated as no usage information.
            try {
                return session.getLoyTechProcess().getProcessingSession().getAlreadyInSets();
            } catch (Throwable t) {
                log.error("failed to get already formed sets info!", t);
            }

            return null;
    }
    /**
     * Adds the goods of the given set to the counts of goods already used in sets
     * of the processing session.
     *
     * @param session
     * @param set
     */
    private void markAsUsedInSets(CalculateSession session, Map<Row, Map<Position, Long>> set) {
        if (set == null) {
            log.error("markAsUsedInSets: an empty set was passed as the argument!");
            return;
        }

        Map<String, Long> toAdd = new HashMap<String, Long>();

        for (Map<Position, Long> ps : set.values()) {

            if (ps != null && !ps.isEmpty()) {

                for (Map.Entry<Position, Long> pEntry : ps.entrySet()) {

                    Position p = pEntry.getKey();
                    // Usage is keyed by goods item, so positions without one are not recorded.
                    if (p == null || p.getGoodsItem() == null)
                        continue;

                    if (pEntry.getValue() != null)
                        toAdd.merge(p.getGoodsItem(), pEntry.getValue(), Long::sum);
                }
            }
        }


        CalculateSession cs = session.getLoyTechProcess().getProcessingSession();
        // With no processing session, nothing is recorded.
        if (cs != null) {
            Map<String, Long> alreadyThere = cs.getAlreadyInSets();
            if (alreadyThere == null)
                alreadyThere = new HashMap<String, Long>();

            for (Entry<String, Long> markingEntry : toAdd.entrySet())
                alreadyThere.merge(markingEntry.getKey(), markingEntry.getValue(), Long::sum);

            // Stored back because the map may have been newly created above.
            cs.setAlreadyInSets(alreadyThere);
        }
    }

    public List<Row> getRows() {
        return rows;
    }


    public void setRows(List<Row> rows) {
        this.rows = rows;
    }

    public ActionPluginRegistry getPluginType() {
        return ActionPluginRegistry.APPLY_OBJECT_SET;
    }

    public String getPluginName() {
        return getName();
    }

    public void setSetCost(Long setCost) {
        this.setCost = setCost;
    }

    public void setValueType(ValueType valueType) {
        this.valueType = valueType;
    }

    public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getMaxCount() {
		return maxCount;
	}

	public void setMaxCount(Long maxCount) {
		this.maxCount = maxCount;
	}

	public DiscountType getDiscountType() {
		// PERCENT is reported only when there is no set cost. A set cost always yields SUM
		// discounts.
		return setCost == null && ValueType.PERCENT == valueType ? DiscountType.PERCENT : DiscountType.SUM;
	}
}
