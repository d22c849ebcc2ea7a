/*
 * Lists the rights a user role can hold, each with a numeric guid and a localized description.
 * getById maps a guid back to its constant, and filterValidRightsByGuid uses it to turn a list of
 * guids into a set. Unmatched guids map to UNKNOWN, which has guid 0 and a null description. The
 * static helpers build the set of all assignable rights and the fixed set of default cashier
 * rights.
 */
package ru.vallera.viki.user;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

import ru.vallera.viki.lang.V;

public enum VikiRight implements Serializable {

    /**
     * Guids do not follow declaration order, so lookups go by value and never by ordinal.
     */
    SALE(2001, V.L("Users.Rights.Sale")),
    REFUND(2002, V.L("Users.Rights.Refund")),

    SHIFTS(2004, V.L("Users.Rights.Shifts")),
    EGAIS_ACCEPTANCE(2005, V.L("Common.Egais")),
    EDO_ACCEPTANCE(2012, V.L("Users.Rights.Edo")),
    SETTINGS(2003, V.L("Common.Settings")),

    PRICE_CHANGE(2006, V.L("Users.Rights.PriceChange")),
    QUANTITY_DECREASE(2009, V.L("Users.Rights.QuantityDecrease")),
    MANUAL_INPUT_WEIGHT(2013, V.L("Users.Rights.ManualInputWeight")),
    CLEAR_PURCHASE(2010, V.L("Users.Rights.ClearPurchase")),
    TAX_SYSTEM_CHANGE(2007, V.L("Users.Rights.TaxSystemChange")),
    DEFER_DELETE(2008, V.L("Users.Rights.DeferDelete")),
    VIEW_CASH(2011, V.L("Users.Rights.ViewCash")),
    CREATE_PRODUCTS(2014, V.L("Users.Rights.CreateProducts")),
    CASH_IN_CASH_OUT(2015, V.L("Users.Rights.CashInCashOut")),
    TAPS_VIEW(2016, V.L("Users.Rights.TapsView")),
    LOYALTY_PROGRAM(2017, V.L("Users.Rights.LoyaltyProgram")),
    UNKNOWN;

    /**
     * getDefaultCashiersRights returns this instance itself rather than a copy.
     */
    private static final EnumSet<VikiRight> defaultCashiersRights;

    static {
        defaultCashiersRights = EnumSet.of(SALE, REFUND, SHIFTS, CASH_IN_CASH_OUT, EGAIS_ACCEPTANCE, EDO_ACCEPTANCE, CLEAR_PURCHASE);
    }

    VikiRight() {
    }

    VikiRight(int guid, String description) {
        this.guid = guid;
        this.description = description;
    }

    private int guid;
    private String description;

    public String getDescription() {
        return description;
    }

    /**
     * Linear scan over all constants: 2012 gives EDO_ACCEPTANCE, and 9999 matches nothing and
     * gives UNKNOWN.
     */
    public static VikiRight getById(int guid) {
        for (VikiRight right : VikiRight.values()) {
            if (right.getGuid() == guid) {
                return right;
            }
        }
        return UNKNOWN;
    }

    public int getGuid() {
        return guid;
    }

    /**
     * With no arguments, the result is an empty set.
     */
    public static EnumSet<VikiRight> enumSetOf(VikiRight... value) {
        EnumSet<VikiRight> result = EnumSet.noneOf(VikiRight.class);
        Collections.addAll(result, value);
        return result;
    }

    public static EnumSet<VikiRight> getAllAssignableRights() {
        EnumSet<VikiRight> result = EnumSet.allOf(VikiRight.class);
        // UNKNOWN is only a lookup fallback, so it is never offered for assignment.
        result.remove(UNKNOWN);
        return result;
    }

    public static EnumSet<VikiRight> getDefaultCashiersRights() {
        return defaultCashiersRights;
    }

    /**
     * Unknown guids are dropped and duplicates collapse, e.g. (2001, 42, 2001) gives {SALE}; a
     * null element fails when it is unboxed for getById.
     */
    public static Set<VikiRight> filterValidRightsByGuid(Integer... rights) {
        return Arrays.stream(rights)
                .map(VikiRight::getById)
                .filter(vikiRight -> vikiRight != UNKNOWN)
                .collect(Collectors.toSet());
    }
}
