/*
 * Turns a discount received from the hub (DiscountMeta) into the StartDiscountActionVO that the
 * loyalty code uses. createActionFromDiscount picks a path from the mode. Manual discounts get a
 * name that includes the discount value, while auto discounts also take their conditions and
 * product targets. Both paths share fillDiscountResult, which maps the result type onto percent,
 * sum or fixed price. Any unsupported mode, result type, condition or target, and any malformed
 * range, throws IllegalArgumentException, so no partly built action is returned.
 */
package ru.cynelin.start.server.hub.domain.discount;

import java.time.DayOfWeek;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import ru.vallera.discounts.SetRow;
import ru.vallera.pos.start.loyal.ManualAction;
import ru.vallera.pos.start.loyal.StartDiscountActionVO;
import ru.cynelin.start.catalog.DataSource;
import ru.cynelin.start.server.hub.domain.ResultType;
import ru.cynelin.start.server.hub.domain.discount.condition.CardRange;
import ru.cynelin.start.server.hub.domain.discount.condition.CardsCondition;
import ru.cynelin.start.server.hub.domain.discount.condition.CustomerCondition;
import ru.cynelin.start.server.hub.domain.discount.condition.PurchaseCondition;
import ru.cynelin.start.server.hub.domain.discount.condition.SetCondition;
import ru.cynelin.start.server.hub.domain.discount.condition.TimeCondition;
import ru.cynelin.start.server.hub.domain.discount.condition.WeekdaysCondition;
import ru.cynelin.start.server.hub.domain.discount.targets.TargetType;
import ru.cynelin.start.server.hub.domain.discount.targets.products.Product;
import ru.cynelin.start.server.hub.domain.discount.targets.products.ProductsTarget;

public class DiscountDataFactory {

    /**
     * Created eagerly. The factory holds no fields, so one shared instance can serve every caller.
     */
    private static final DiscountDataFactory instance = new DiscountDataFactory();

    public static DiscountDataFactory getInstance() {
        return instance;
    }

    public StartDiscountActionVO createActionFromDiscount(DiscountMeta discount) {

        // A null mode makes this enum switch throw NullPointerException before any case is
        // reached.
        switch (discount.getMode()) {
            case AUTO:
                return parseAutoDiscount(discount);
            case MANUAL:
                return parseManualDiscount(discount);
            default:
                throw new IllegalArgumentException("Unsupported discount type");
        }
    }

    /**
     * Manual actions take no conditions or targets. Only the name, ids, dates, positional flag and
     * result are copied.
     */
    private StartDiscountActionVO parseManualDiscount(DiscountMeta discount) {

        StartDiscountActionVO result = new StartDiscountActionVO();

        result.setManual(true);
        // For example, a PERCENT result of 10 passes 10 as the second argument of
        // makeNameForNewAction, and any other type passes it as the third.
        result.setName(makeName(
                discount.getName(),
                discount.getResult().getValue(),
                discount.getResult().getType()));
        result.setGuid(discount.getRemId());
        result.setSource(DataSource.KABINET);
        result.setDateBegin(discount.getStartOnDate());
        result.setDateEnd(discount.getFinishOnDate());
        // If no applyMode is given, a manual discount is treated as positional (true). The auto
        // path defaults to false instead.
        result.setPositional(discount.isPositional(true));

        fillDiscountResult(discount, result);

        return result;
    }

    /**
     * Copies the Long value unchanged into the setter chosen by the result type. A null result
     * type makes the switch throw NullPointerException.
     */
    private void fillDiscountResult(DiscountMeta discount, StartDiscountActionVO result) {
        switch (discount.getResult().getType()) {
            case PERCENT:
                result.setDiscountPercent(discount.getResult().getValue());
                break;
            case SUM:
                result.setDiscountSum(discount.getResult().getValue());
                break;
            case FIXSUM:
                result.setFixPrice(discount.getResult().getValue());
                break;
            default:
                throw new IllegalArgumentException("Unsupported discount type: " + discount.getResult().getType());
        }
    }

    private StartDiscountActionVO parseAutoDiscount(DiscountMeta discount) {

        StartDiscountActionVO result = new StartDiscountActionVO();

        result.setName(discount.getName());
        result.setGuid(discount.getRemId());
        result.setSource(DataSource.KABINET);
        result.setDateBegin(discount.getStartOnDate());
        result.setDateEnd(discount.getFinishOnDate());
        // An auto discount with no applyMode is not positional.
        result.setPositional(discount.isPositional(false));

        fillDiscountResult(discount, result);

        // Each condition writes only its own fields, so if one type appears twice, the later
        // condition overwrites the earlier. An exception from any condition stops the whole
        // conversion.
        discount.getConditions().forEach(c -> {
            switch (c.getType()) {
                case CARDS_RANGE:
                    CardsCondition condition = (CardsCondition) c;
                    List<CardRange> range = condition.getRange();
                    // A null or empty range list still sets an empty card range set. The field is
                    // not left unset.
                    if (CollectionUtils.isEmpty(range)) {
                        result.setCardRanges(new HashSet<>());
                    } else {
                        result.setCardRanges(range
                                .stream()
                                .map(r -> {
                                    // trimToNull turns blank or whitespace-only bounds into null,
                                    // so " " is rejected just like a missing value.
                                    String rangeFrom = StringUtils.trimToNull(r.getFrom());
                                    String rangeTo = StringUtils.trimToNull(r.getTo());
                                    if (rangeFrom == null || rangeTo == null) {
                                        throw new IllegalArgumentException("Invalid cardRange: empty from or to");
                                    }
                                    return ru.vallera.cards.common.CardRange.from(rangeFrom, rangeTo);
                                })
                                .collect(Collectors.toSet()));
                    }
                    break;
                case TIME_RANGE:
                    TimeCondition tcond = (TimeCondition) c;
                    if (tcond.getFrom() == null || tcond.getTo() == null) {
                        throw new IllegalArgumentException("Invalid TimeCondition: empty from or to");
                    }
                    result.setTimeBegin(tcond.getFrom());
                    result.setTimeEnd(tcond.getTo());
                    break;
                case WEEKDAYS:
                    WeekdaysCondition wcond = (WeekdaysCondition) c;
                    // Null days leave the weekdays unset. Each value goes through DayOfWeek.of, so
                    // 1 maps to MONDAY and 7 to SUNDAY, and values outside 1..7 throw
                    // DateTimeException.
                    if (wcond.getDays() != null) {
                        result.setWeekDays(wcond
                                .getDays()
                                .stream()
                                .map(d -> DayOfWeek.of(d.byteValue()))
                                .collect(Collectors.toSet()));
                    }

                    break;
                case PURCHASE_SUM:
                    PurchaseCondition pcond = (PurchaseCondition) c;
                    // Only the minimum purchase sum is read from this condition.
                    result.setCheckSumBegin(pcond.getMin());
                    break;
                case CUSTOMER:
                    CustomerCondition customer = (CustomerCondition) c;
                    // The presence of this condition alone requires a customer in the cheque. The
                    // loyal flag is copied as given.
                    result.setCustomerInCheque(true);
                    result.setLoyalCustomerInCheque(customer.getLoyal());
                    break;
                case SET:
                    SetCondition scondition = (SetCondition) c;
                    // Builds one SetRow per item from its remId and count, keeping list order. The
                    // item's type is not read here.
                    result.setSetRows(scondition.getItems()
                            .stream()
                            .map(i -> new SetRow(i.getRemId(), i.getCount()))
                            .collect(Collectors.toList()));
                    break;
                default:
                    throw new IllegalArgumentException(
                            "Unknown discount condition type " + c.getType() + " for " + c.getData());
            }
        });

        discount.getTargets().forEach(t -> {
            // PRODUCTS is the only target type accepted. Any other type aborts with
            // IllegalArgumentException.
            if (t.getType() == TargetType.PRODUCTS) {
                ProductsTarget target = (ProductsTarget) t;
                if (target.getProducts() == null) {
                    throw new IllegalArgumentException("Invalid target PRODUCTS: empty 'products'");
                }
                // Collecting into a set merges duplicate remIds. A later PRODUCTS target replaces
                // the set built by an earlier one.
                result.setRemIds(target
                        .getProducts()
                        .stream()
                        .map(Product::getRemId)
                        .collect(Collectors.toSet()));
            } else {
                throw new IllegalArgumentException("Unknown discount target type " + t.getType() + " for " + t.getData());
            }
        });

        return result;
    }

    /**
     * The value goes into the percent slot only for PERCENT results. SUM and FIXSUM both use the
     * third argument.
     */
    private static String makeName(String name, Long discountValue, ResultType autoDiscType) {
        if (autoDiscType == ResultType.PERCENT) {
            return ManualAction.makeNameForNewAction(name, discountValue, null);
        } else {
            return ManualAction.makeNameForNewAction(name, null, discountValue);
        }
    }
}
