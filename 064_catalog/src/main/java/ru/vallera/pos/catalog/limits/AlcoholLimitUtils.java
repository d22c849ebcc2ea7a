/*
 * Static helpers for alcohol sale limits that turn dates into a time of day in milliseconds or
 * into day bounds, using the default time zone, and build the localized message shown when a sale
 * is denied. The day-bound helpers widen a limit's dates so that a range covers whole days, from
 * midnight to 23:59:59.999.
 */
package ru.vallera.pos.catalog.limits;

import java.util.Calendar;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

import ru.vallera.pos.catalog.service.ResBundleGoods;
import ru.vallera.utils.CSStringUtils;

class AlcoholLimitUtils {
        private static final String ALCOHOL_SALE_DENIED = ResBundleGoods.getString("ALCOHOL_SALE_DENIED");
        private static final String SALE_DENIED_BY_DATE = ResBundleGoods.getString("SALE_DENIED_BY_DATE");
        private static final String SALE_DENIED_BY_TIME = ResBundleGoods.getString("SALE_DENIED_BY_TIME");
        private static final String ALCOHOL_LIMIT_WORK = ResBundleGoods.getString("ALCOHOL_LIMIT_WORK");

        /**
         * Returns milliseconds since local midnight and drops the date part; for example,
         * 14:30:05.250 gives 250 + 5,000 + 1,800,000 + 50,400,000 = 52,205,250.
         */
        static long getTimeAsLong(Date date) {
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            return c.get(Calendar.MILLISECOND) +
            c.get(Calendar.SECOND) * 1000 +
            c.get(Calendar.MINUTE) * 1000 * 60 +
            c.get(Calendar.HOUR_OF_DAY) * 1000 * 60 * 60;
        }

        /**
         * Returns the same day at 00:00:00.000 local time; a null date is not checked here.
         */
        @NotNull
        private static Date getDate(Date date) {
            Calendar dfc = Calendar.getInstance();
            dfc.setTime(date);
            dfc.set(Calendar.HOUR_OF_DAY, 0);
            dfc.set(Calendar.MINUTE, 0);
            dfc.set(Calendar.SECOND, 0);
            dfc.set(Calendar.MILLISECOND, 0);
            return dfc.getTime();
        }

        /**
         * Like getDate, but a null date gives null instead of being passed on.
         */
        static Date prepareDate(Date date) {
            if (date == null) {
                return null;
            }
            return getDate(date);
        }

        static Date fillStartTime(Date dateFrom) {
            return getDate(dateFrom);
        }

        /**
         * True when the start and end times are the same instant; both must be non-null.
         */
        static boolean flexMock(AlcoholLimitEntity limit) {
            return limit.getTimeFrom().getTime() == limit.getTimeTo().getTime();
        }

        /**
         * Returns the last millisecond of the same day, so an inclusive end date covers the whole
         * day.
         */
        static Date fillFinishTime(Date dateTo) {
            Calendar finishTime = Calendar.getInstance();
            finishTime.setTime(dateTo);
            finishTime.set(Calendar.HOUR_OF_DAY, 23);
            finishTime.set(Calendar.MINUTE, 59);
            finishTime.set(Calendar.SECOND, 59);
            finishTime.set(Calendar.MILLISECOND, 999);
            return finishTime.getTime();
        }

        /**
         * With no limit, returns ALCOHOL_LIMIT_WORK; with no times and no dates set, returns the
         * general denial.
         */
        static String constructDeniedString(AlcoholLimitEntity limit) {
            if (limit == null) {
                return  ALCOHOL_LIMIT_WORK;
            }
            Date timeFrom = limit.getTimeFrom();
            Date timeTo = limit.getTimeTo();
            Date dateFrom = limit.getDateFrom();
            Date dateTo = limit.getDateTo();

            boolean timeNull = timeFrom == null && timeTo == null;
            boolean dateNull = dateFrom == null && dateTo == null;
            if (timeNull && dateNull) {
                return  ALCOHOL_SALE_DENIED;
            }

            // Only when both times are null does the date message apply; one of the dates may
            // still be null here.
            if (timeNull) {
                return  String.format(SALE_DENIED_BY_DATE
                        , CSStringUtils.getFormattedDate(dateFrom)
                        , CSStringUtils.getFormattedDate(dateTo));
            }

            // Reached whenever at least one time is set, even if the other time is null.
            return  String.format(SALE_DENIED_BY_TIME
                    , CSStringUtils.getHourForLimit(timeFrom)
                    , CSStringUtils.getHourForLimit(timeTo));
        }
    }
