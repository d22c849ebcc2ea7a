/*
 * Static helpers for loyalty calculations on check positions. They find the lowest price or sum a
 * position may reach under the restrictions valid on a date, and from that the largest discount a
 * position or a set of positions can take. They find the smallest sum change that a rounded unit
 * price can reach. They select and total position discounts by action guid, and ripOffDiscounts
 * strips such discounts from a purchase. getDiscountCeiling relies on getMinPrice, which fetches
 * restrictions through ILoyTechProcess. The sum-adjustment helpers search candidate prices through
 * CurrencyHandler rounding and getPositionSum. Only ripOffDiscounts modifies positions and the
 * purchase.
 */
package ru.vallera.loyal.crutches;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.discounts.AdvertisingActionEntity;
import ru.vallera.loyal.check.Position;
import ru.vallera.loyal.check.Purchase;
import ru.vallera.loyal.check.discount.DiscountPositionEntity;
import ru.vallera.loyal.interfaces.ILoyTechProcess;
import ru.vallera.loyal.model.LoyMetrics;
import ru.vallera.loyal.product.LoyalBaseRestrictionEntity;
import ru.vallera.loyal.product.LoyalMaxDiscountPercentRestrictionEntity;
import ru.vallera.loyal.product.LoyalMinPriceRestrictionEntity;
import ru.vallera.loyal.product.LoyalProductEntity;
import ru.vallera.pos.currency.CurrencyHandler;

/**
 * Abstract with only static methods and a logger, so it is used without instances and keeps no
 * state between calls.
 */
public abstract class FL54LoyUtils {
    private static final Logger log = LoggerFactory.getLogger(FL54LoyUtils.class);
    
    // вычисляем минимально возможную цену товара согласно всем действующим на дату testDate ограничениям на позиции
	public static long getMinPrice(Position pos, CurrencyHandler currencyHandler, ILoyTechProcess techProcess, Date testDate) {
		
		// Invalid input yields 0, which callers read as no price floor at all.
		if (pos == null || pos.getGoods() == null) {
			log.error("getMinPrice(Position, CurrencyHandler, ILoyTechProcess). The \"pos\" argument is NULL");
			return 0;
		}
		
		if (currencyHandler == null) {
			log.error("getMinPrice(Position, CurrencyHandler, ILoyTechProcess). The \"currencyHandler\" argument is NULL");
			return 0;
		}
		
	    if (techProcess == null) {
	            log.error("getMinPrice(Position, CurrencyHandler, ILoyTechProcess). The \"techProcess\" argument is NULL");
			return 0;
	    }
		
		// The count is later a divisor when the minimum sum is turned back into a unit price.
		if (pos.getCount() == 0) {
			log.error("getMinPrice(Position, CurrencyHandler, ILoyTechProcess). The \"pos.count\" is 0");
			return 0;
		}
		
		// Only restrictions valid on testDate for this product take part; none means no floor.
		Set<LoyalBaseRestrictionEntity> baseRestrictions = techProcess.getRestrictions(pos.getGoods(), testDate);
		
		if (CollectionUtils.isEmpty(baseRestrictions)) {
			return 0;
		}
		
        // Keeps the highest floor over all restrictions, so the strictest one wins whatever the
        // set's iteration order.
        long result = 0;
		for (LoyalBaseRestrictionEntity baseRestrict : baseRestrictions) {
			if (baseRestrict instanceof LoyalMaxDiscountPercentRestrictionEntity) {
	            LoyalMaxDiscountPercentRestrictionEntity restrict = (LoyalMaxDiscountPercentRestrictionEntity) baseRestrict;
				
	            // максимально возможное ограничение по сумме скидки в рублях
	            long maxDiscountValue = currencyHandler.round(1.0 * pos.getOriginalCost() * pos.getCount() * restrict.getValue()
                        / (LoyMetrics.COUNT_PRECISION * 10000L));
				
	            // Example: original cost 1000, count equal to COUNT_PRECISION (one unit),
	            // restriction value 1500 gives a maxDiscountValue of 1000*1500/10000 = 150. If
	            // getPositionSum yields 1000, minSum is 850 and the unit price floor is 850.
	            long minSum = currencyHandler.getPositionSum(pos.getOriginalCost(), pos.getCount()) - maxDiscountValue;
				
	            // итоговая цена, которая удовлетворяет ограничению по сумме в рублях представляет собой нижнюю границу цены
	            long minPrice = currencyHandler.roundUp(1.0 * minSum * LoyMetrics.COUNT_PRECISION / pos.getCount());
				
	            if (minPrice > result) {
					result = minPrice;
				}
			} else if (baseRestrict instanceof LoyalMinPriceRestrictionEntity) {
	            LoyalMinPriceRestrictionEntity restrict = (LoyalMinPriceRestrictionEntity) baseRestrict;
				// The raw value is compared, but the stored floor is rounded up so the price stays
				// at or above it.
				if (restrict.getValue() > result) {
	                result = currencyHandler.roundUp(restrict.getValue());
				}
			}
		}
		
		return result;
	}
	
	// является ли позиция проблемной, т.е. отличается ли стоимость позиции от расчетной стоимости позиции, информация о которой есть в сумме позиции 
    public static boolean isProblematic(Position pos, CurrencyHandler currencyHandler) {
        
        // Null counts as not problematic; currencyHandler is not checked here.
        if (pos == null) {
            return false;
        }
        
        // Rebuilds the sum from the rounded end price and the count. A mismatch means the stored
        // sum cannot be written as that price times the count.
        long actual = currencyHandler.getPositionSum(pos.getEndPrice(currencyHandler), pos.getCount());
        long expected = pos.getSum();
        
        return actual != expected;
    }

    public static boolean isPiece(Position pos) {
        if (pos == null || pos.getGoods() == null) {
            return false;
        }
        
        LoyalProductEntity lpe = pos.getGoods();
        
        // True when precision has no fractional part: 1.0 gives 0 <= 0, true; 0.001 gives 0.001 >
        // 0, false.
        return lpe.getPrecision() - (long) lpe.getPrecision() <= 0;
    }
    
    // на сколько можно уменьшить сумму позиции, не превышая maxDecrease, с учетом округления цены
    public static Long getMaxSumDecreaseValue(
            Position position, 
            CurrencyHandler currencyHandler, 
            long maxDecrease) {
        
        if (position == null || currencyHandler == null) {
            return null;
        }
        
        // Non-positive count or negative maxDecrease yields null rather than 0, so callers can
        // tell bad input from no possible decrease.
        if (position.getCount() > 0 && maxDecrease >= 0) {
            long minSum = position.getSum() - maxDecrease;
            // Starts from the price rounded for the target lower sum, then corrects it upward
            // below.
            long price = currencyHandler.roundEndPriceForSale(position.getExactSum(), minSum, position.getCount());
            // пока наша цена указывает на сумму позиции меньше указанной "нижней границы", повышаем цену на 1 копейку
            while (currencyHandler.getPositionSum(price, position.getCount()) < minSum) {
                // Example: sum 1000 and maxDecrease 50 give minSum 950. A candidate price giving
                // 948 is raised step by step until its sum reaches at least 950.
                price = currencyHandler.roundUp(1.0 * price + 1.0);
            }

            // If that price gives 952, the result is 48, not the 50 requested.
            long result = position.getSum() - currencyHandler.getPositionSum(price, position.getCount()); // в итоге уменьшилось меньше, чем планировали

            // Rounding may give a sum above the current one; the result is clamped so no negative
            // decrease is reported.
            if (result < 0) {
                result = 0;
            }

            return result;
        }
        
        return null;
    }

    //пытаемся минимально уменьшить позицию.
    public static Long getMinSumDecreaseValue( Position position, CurrencyHandler currencyHandler) {
        
        if (position == null || currencyHandler == null) {
            return null;
        }
        
        if (position.getCount() > 0) {

            // Starts from the current rounded end price and its computed sum.
            long currentPrice = position.getEndPrice(currencyHandler);
            long sum = currencyHandler.getPositionSum(currentPrice, position.getCount());

            if (sum == position.getSum()) {
                //уменьшить не можем
                return 0L;
            }

            // Lowers the price one unit at a time until the computed sum no longer exceeds the
            // stored sum or the price reaches zero.
            while (sum > position.getSum() && currentPrice > 0) {
                currentPrice = currencyHandler.roundDown(currentPrice - 1);
                sum = currencyHandler.getPositionSum(currentPrice, position.getCount());
            }

            // Example: stored 1000, computed 1003; lowering until the sum is 997 returns 3. If the
            // computed sum starts below the stored sum, the loop is skipped and the gap is
            // returned directly.
            return position.getSum() - sum;
        }
        
        return null;
    }

    //пытаемся минимально увеличить позицию.
    public static Long getMinSumIncreaseValue(Position position, CurrencyHandler currencyHandler) {
        if (position == null || currencyHandler == null) {
            return null;
        }

        if (position.getCount() > 0) {
            long currentPrice = position.getEndPrice(currencyHandler);
            long sum = currencyHandler.getPositionSum(currentPrice, position.getCount());

            if (sum == position.getSum()) {
                // увеличивать не нужно
                return 0L;
            }

            // Raises the price until the computed sum is at least the stored sum. Unlike the
            // decrease variant, it has no bound on the price.
            while (sum < position.getSum()) {
            	currentPrice = currencyHandler.roundDown(currentPrice + 1);
                sum = currencyHandler.getPositionSum(currentPrice, position.getCount() );
            }

            // Example: stored 1000, computed 997; raising to a price that sums to 1003 returns 3.
            return sum - position.getSum();
        }
        
        return null;
    }

    // найти все скидки позиции по набору guid
    public static Collection<DiscountPositionEntity> getDiscounts(Position position, Set<String> guids) {
        
        // A new list is returned even on invalid input, so callers get an empty collection, never
        // null.
        Collection<DiscountPositionEntity> result = new LinkedList<>();
        
        if (CollectionUtils.isEmpty(guids) || position == null || position.getDiscountBatch() == null) {
            return result;
        }
        
        for (DiscountPositionEntity dpe : position.getDiscountBatch().getDiscounts()) {
            // Discounts without an action guid can't match any guid and are skipped; several
            // discounts of one action are all kept.
            if (dpe == null || dpe.getAdvertisingActionGUID() == null) {
                continue;
            }
            
            if (guids.contains(dpe.getAdvertisingActionGUID())) {
                result.add(dpe);
            }
        }
        
        return result;
    }
    
	// найти первую скидку позиции по guid и номеру карты ПД
    public static DiscountPositionEntity getDiscount(Position position, String guid, String cardNumber) {
        
        if (position == null || position.getDiscountBatch() == null) {
            return null;
        }
        
        // Returns the first match in the batch's iteration order; later matches are ignored.
        for (DiscountPositionEntity dpe : position.getDiscountBatch().getDiscounts()) {
            if (matchCondition(dpe, guid, cardNumber)) {
                return dpe;
            }
        }
        
        return null;
    }

    // для скидки из позиции можно задать guid и номер карты, чтобы найти конкретную скидку
    public static boolean matchCondition(DiscountPositionEntity dpe, String guid, String cardNumber) {
        // A null guid never matches, since the action guid must be non-null and equal to it. The
        // card number is compared null-safely, so a null cardNumber matches only discounts without
        // a card.
        return dpe != null && dpe.getAdvertisingActionGUID() != null
                && dpe.getAdvertisingActionGUID().equals(guid) && ObjectUtils.equals(dpe.getCardNumber(), cardNumber);
    }
    
    // суммарная максимально допустимая скидка по всем позициям с учетом ограничений
    public static long getDiscountCeiling(Collection<Position> positions, CurrencyHandler currencyHandler, ILoyTechProcess techProcess, Date purchaseCreateDate) {
        
        if (CollectionUtils.isEmpty(positions) || currencyHandler == null || techProcess == null) {
            return 0L;
        }
        
        long result = 0L;
        for (Position pos : positions) {
            // Null or zero-count positions add 0 through the per-position checks.
            result += getDiscountCeiling(pos, currencyHandler, techProcess, purchaseCreateDate);
        }

        return result;
    }
    
	// вычисляем, какая максимальная скидка на позицию доступна, с учетом ограничений на позиции
	public static long getDiscountCeiling(Position position, CurrencyHandler currencyHandler, ILoyTechProcess techProcess, Date purchaseCreateDate) {
        
		if (position == null || position.getCount() <= 0 || currencyHandler == null || techProcess == null) {
			return 0;
		}
        
		// Uses the same date for restriction lookup as the purchase creation date passed in.
		long minPrice = FL54LoyUtils.getMinPrice(position, currencyHandler, techProcess, purchaseCreateDate);
        long minSum = currencyHandler.getPositionSum(minPrice, position.getCount());
		// Example: sum 1000 and a floor sum of 850 give a ceiling of 150. If the floor sum is
		// already above the sum, the ceiling is 0, never negative.
		return minSum > position.getSum() ? 0 : position.getSum() - minSum;
	}

    // guid акций, отобранных по условию selector
    public static Set<String> getActionGuids(List<AdvertisingActionEntity> actions, Predicate<AdvertisingActionEntity> selector) {
        if (actions == null || actions.isEmpty()) return Collections.emptySet();
        // Duplicate guids collapse into one set entry; selector must be non-null for the stream
        // filter.
        return actions.stream()
                .filter(selector)
                .map(AdvertisingActionEntity::getGuid)
                .collect(Collectors.toSet());
    }

    // суммы скидок по позициям чека в разрезе guid акций
    public static Map<String, Long> collectDiscounts(Purchase purchase, Collection<String> guids) {
        
        Map<String, Long> result = new HashMap<>();
        
        if (purchase == null || CollectionUtils.isEmpty(guids)) {
            return result;
        }
        
        // Assumes getPositions() is non-null when purchase is non-null.
        for (Position pos : purchase.getPositions()) {
            if (pos == null || pos.getDiscountBatch() == null) {
                continue;
            }
            
            for (DiscountPositionEntity dpe : pos.getDiscountBatch().getDiscounts()) {
                if (dpe == null 
                        || dpe.getAdvertisingActionGUID() == null
                        || dpe.getValueCalculated() == null
                        || !guids.contains(dpe.getAdvertisingActionGUID())) {
                    continue;
                }
                
                // Adds values per guid; a requested guid with no discounts gets no key, not a 0
                // entry.
                result.merge(dpe.getAdvertisingActionGUID(), dpe.getValueCalculated(), Long::sum);
            }
        }
        
        return result;
    }
    
    /**
     * Возвращает акции из списка actions, guid которых входит в набор guids
     * 
     * @return List AdvertisingActionEntity
     */
    public static List<AdvertisingActionEntity> getActionsByGuid(List<AdvertisingActionEntity> actions, Set<String> guids) {
        // Invalid input returns an immutable empty list, otherwise a new list in the order of
        // actions.
        if (actions == null || actions.isEmpty() || CollectionUtils.isEmpty(guids)){ return Collections.emptyList();}
        return actions.stream()
                .filter(a -> a != null)
                .filter(a -> a.getGuid() != null)
                .filter(a -> guids.contains(a.getGuid()))
                .collect(Collectors.toList());
    }
    
    // снимаем с позиций чека скидки акций из набора guids и возвращаем их сумму в позиции и чек
    public static void ripOffDiscounts(Purchase purchase, Collection<String> guids) {
        
        if (purchase == null || CollectionUtils.isEmpty(guids)) {
            return;
        }
        
        for (Position pos : purchase.getPositions()) {
            if (pos == null || pos.getDiscountBatch() == null) {
                continue;
            }
            
            long rippedOff = 0;
            
            // An explicit iterator is used so discounts can be removed while iterating, which a
            // for-each loop over the same collection would not allow.
            for (Iterator<DiscountPositionEntity> it = pos.getDiscountBatch().getDiscounts().iterator(); it.hasNext();) {
                DiscountPositionEntity dpe = it.next();
                if (dpe == null 
                        || dpe.getAdvertisingActionGUID() == null
                        || !guids.contains(dpe.getAdvertisingActionGUID())
                        || dpe.getValueCalculated() == null) {
                    // Discounts with no calculated value stay on the position and add nothing.
                    continue;
                }
                
                it.remove();
                rippedOff += dpe.getValueCalculated();
            }
            
            // The removed amount lowers the position discount, raises the position sum and lowers
            // the purchase total by the same value, keeping the three consistent. With nothing
            // removed, all three stay unchanged.
            pos.setDiscountValue(pos.getDiscountValue() - rippedOff);
            pos.setSum(pos.getSum() + rippedOff);
            purchase.setDiscountValueTotal(purchase.getDiscountValueTotal() - rippedOff);
        }
    }
}
