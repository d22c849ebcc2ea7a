/*
 * Decides whether an alcohol sale is blocked by stored alcohol limits, and forwards limit
 * maintenance calls to the DAO. Each check reads all limits in creation order and returns the
 * first whose date range, weekday and time-of-day window apply and whose price-per-litre floor or
 * alcohol percentage threshold is hit. A lead time from AlcoholSettings moves the start of the
 * date and time windows earlier, so a limit can block sales shortly before it begins. start() must
 * run before anything else, since it creates the DAO.
 */
package ru.vallera.pos.catalog.limits;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.bundles.BundleManager;
import ru.vallera.pos.catalog.DayOfWeek;
import ru.vallera.pos.catalog.service.ResBundleCommon;
import ru.vallera.pos.check.PositionSpiritsEntity;
import ru.vallera.pos.datasource.jdbc.TransactionHandler;
import ru.vallera.pos.exception.ProductLimitException;
import ru.vallera.pos.settings.AlcoholSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.cynelin.start.services.db.DBService;
import ru.cynelin.utils.time.DateConverters;
import ru.cynelin.utils.time.Now;

public class ProductLimitsService {

    private static final Logger log = LoggerFactory.getLogger(ProductLimitsService.class);
    /**
     * Resolved once at class load; the package-level checks throw this generic text instead of a
     * limit-specific message.
     */
    private static final String ALCOHOL_SALE_DENIED = ResBundleCommon.getString("ALCOHOL_SALE_DENIED");

    private final AlcoholSettings settings = SettingsManager.getSettings(AlcoholSettings.class);

    private final DBService dbService;
    private ILimitsDAO dao;

    public ProductLimitsService(DBService dbService) {
        this.dbService = dbService;
    }

    public void start() {
        // Until this runs dao is null and every check or update fails with NullPointerException;
        // afterwards the service is registered with BundleManager under its class.
        dao = TransactionHandler.buildTransactionHandler(new LimitsDAO(dbService), ILimitsDAO.class);
        BundleManager.add(ProductLimitsService.class, this);
    }

    public void checkSaleAvailable(PositionSpiritsEntity position) throws ProductLimitException {
        // With the switch off no rule is checked at all, including price and percentage; the
        // package-level checks below ignore this switch.
        if (!settings.isTimeRestrictionEnabled()) {
            return;
        }

        AlcoholLimitEntity limit = productHitLimit(position.getAlcoholicContent(), position.getVolume(), position.getPriceEnd(),
                DateConverters.toDate(Now.localDateTime()),
                settings.getPreAddPaymentProductCheckLimitDelay());
        if (limit == null) {
            return;
        }
        // The message is built from the hit limit, and the exception also carries the limit
        // itself.
        throw new ProductLimitException(AlcoholLimitUtils.constructDeniedString(limit), limit);
    }

    /**
     * Checks one litre at the given price, first with the configured lead time and then with none;
     * a hit in either pass denies the sale.
     */
    void checkSaleAvailable(Double alcoholicContent, Long price, Date forDate) throws ProductLimitException {
        AlcoholLimitEntity limit = productHitLimit(alcoholicContent, 1d, price, forDate, settings.getPreAddPaymentProductCheckLimitDelay());
        if (limit == null) {
            limit = productHitLimit(alcoholicContent, 1d, price, forDate, 0l);
            if (limit == null) {
                return;
            }
        }
        throw new ProductLimitException(ALCOHOL_SALE_DENIED);
    }

    void checkSaleAvailableWithPre(Double alcoholicContent, Date forDate) throws ProductLimitException {
        // One litre at 10000, so a price-per-litre floor hits only when it is above 10000.
        checkSaleAvailableWithPre(alcoholicContent, 1d, 10000l, forDate);
    }

    void checkSaleAvailableWithPre(Double alcoholicContent, Double volume, Long price, Date forDate) throws ProductLimitException {
        AlcoholLimitEntity limit = productHitLimit(alcoholicContent, volume, price, forDate, settings.getPreAddPaymentProductCheckLimitDelay());
        if (limit == null) {
            return;
        }
        throw new ProductLimitException(ALCOHOL_SALE_DENIED);
    }

    private AlcoholLimitEntity productHitLimit(Double alcoholicContent, Double volume, Long price, Date forDate, long preMilliTime)
            throws ProductLimitException {
        // Limits are read from the database on every check; nothing is cached here.
        final List<AlcoholLimitEntity> limits = dao.getAllAlcoholLimits();
        AlcoholLimitEntity result = null;
        // The first limit that passes all three window filters and either value rule wins, so
        // earlier-created limits take priority.
        for (AlcoholLimitEntity limit : limits) {
            if (!hitLimitDateRange(limit, forDate, preMilliTime)) {
                continue;
            }
            if (!hitLimitDayWeek(limit)) {
                continue;
            }
            if (!hitLimitDayTime(limit, forDate, preMilliTime)) {
                continue;
            }
            // The price rule is tested before the percentage rule; either alone is enough.
            if (hitLimitMinLiterPrice(limit, volume, price)) {
                result = limit;
                break;
            }
            if (hitLimitAlcoholMinPercent(limit, alcoholicContent)) {
                result = limit;
                break;
            }
        }
        return result;
    }

    private boolean hitLimitDateRange(AlcoholLimitEntity limit, Date forDate, long preTime) {
        Date dateFrom = AlcoholLimitUtils.prepareDate(limit.getDateFrom());
        Date dateTo = AlcoholLimitUtils.prepareDate(limit.getDateTo());

        // Equal dates mean the range covers that whole day, start to finish; dateTo is derived
        // from dateFrom here.
        if (limit.getDateFrom() != null && limit.getDateTo() != null && limit.getDateFrom().equals(limit.getDateTo())) {
            dateFrom = AlcoholLimitUtils.fillStartTime(dateFrom);
            dateTo = AlcoholLimitUtils.fillFinishTime(dateFrom);
        }

        // Missing bounds are open and the lead time widens only the start: dateFrom 22:00, forDate
        // 21:50 and 900000 ms (15 min) give 22:00 <= 22:05, so it passes.
        if (dateFrom == null || (dateFrom.getTime() <= forDate.getTime() + preTime)) {
            if (dateTo == null || (dateTo.getTime() >= forDate.getTime())) {
                return true;
            }
        }
        return false;
    }

    private boolean hitLimitDayWeek(AlcoholLimitEntity limit) {
        // Depends on the current day, not on forDate, so a check for another date still uses
        // today's weekday.
        return DayOfWeek.isToday(limit.getDayOfWeek());
    }

    private boolean hitLimitDayTime(AlcoholLimitEntity limit, Date forDate, long preMilliTime) {

        // Limits without a time, or for which flexMock holds, pass at any time of day.
        if (limit.hasTime() && !AlcoholLimitUtils.flexMock(limit)) {
            long preFromTime = AlcoholLimitUtils.getTimeAsLong(limit.getTimeFrom());

            preFromTime = preFromTime - preMilliTime;

            long toTime = AlcoholLimitUtils.getTimeAsLong(limit.getTimeTo());
            long currentTime = AlcoholLimitUtils.getTimeAsLong(forDate);

            // A start before the end is a same-day window with inclusive bounds; otherwise the
            // window crosses midnight, e.g. 23:00 to 08:00 matches after 23:00 or before 08:00,
            // with exclusive bounds.
            if (preFromTime < toTime) {
                return currentTime >= preFromTime && currentTime <= toTime;
            } else {
                return currentTime > preFromTime || currentTime < toTime;
            }
        } else {
            return true;
        }
    }

    private boolean hitLimitMinLiterPrice(AlcoholLimitEntity limit, Double volume, Long price) {
        // Limits without a price floor never hit on price.
        if (limit.getMinLiterPrice() == null) {
            return false;
        }
        // Price per litre is truncated to whole units, e.g. 30000 for 0.5 l gives 60000; a zero
        // volume gives infinity, which casts to Long.MAX_VALUE and never hits.
        long curPrice = (long) (price / volume);
        if (curPrice < limit.getMinLiterPrice()) {
            return true;
        }
        return false;
    }

    private boolean hitLimitAlcoholMinPercent(AlcoholLimitEntity limit, Double alcoholicContent) {
        // Unknown content or a limit without a percentage never hits.
        if (limit.getAlcoholPercent() == null || alcoholicContent == null) {
            return false;
        }
        // A zero threshold uses >=, so any non-negative content, 0.0 included, hits; a nonzero
        // threshold needs strictly more, e.g. 15 does not hit at exactly 15.0.
        if (limit.getAlcoholPercent().compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.valueOf(alcoholicContent).compareTo(limit.getAlcoholPercent()) >= 0;
        } else {
            return BigDecimal.valueOf(alcoholicContent).compareTo(limit.getAlcoholPercent()) > 0;
        }
    }

    public void updateLimits(List<AlcoholLimitEntity> limits) {
        try {
            // False keeps stored limits missing from the list; failures are only logged, so
            // callers cannot tell the update failed.
            dao.updateLimits(limits, false);
        } catch (Exception e) {
            log.error("Unable to update alcohol limits", e);
        }
    }

    public void insertLimit(AlcoholLimitEntity limit) {
        try {
            dao.insertLimit(limit);
        } catch (Exception e) {
            log.error("Unable to update alcohol limits", e);
        }
    }

    public List<AlcoholLimitEntity> getAllAlcoholLimits() {
        // Failures are logged and yield an empty list, so callers then see no limits.
        try {
            return dao.getAllAlcoholLimits();
        } catch (Exception e) {
            log.error("Unable to get alcohol limits", e);
            return Collections.emptyList();
        }
    }

    /**
     * Unlike the other maintenance methods, exceptions from the DAO reach the caller.
     */
    public void clear() {
        dao.clear();
    }

}
