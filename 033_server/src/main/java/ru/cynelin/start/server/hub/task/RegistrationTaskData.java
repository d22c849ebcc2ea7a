/*
 * Payload of a registration task: registration type, fn number, cashier, shop and KKT registration
 * details, and an optional execution date. Besides chained setters, it answers three questions a
 * processor can ask: whether enough KKT registration data is present, whether an execution date is
 * set, and whether that date still lies ahead. Every field is null until set.
 */
package ru.cynelin.start.server.hub.task;

import java.time.LocalDate;

import ru.vallera.pos.registration.RegistrationType;
import ru.cynelin.start.server.hub.domain.CashierMeta;
import ru.cynelin.start.server.hub.domain.cash_info.KKTRegistrationInfo;
import ru.cynelin.start.server.hub.domain.cash_info.ShopInfo;
import ru.cynelin.utils.time.Now;

public class RegistrationTaskData implements BaseTaskData {

    private RegistrationType type;
    private String fnNumber;
    private CashierMeta cashier;
    private ShopInfo shopInfo;
    private KKTRegistrationInfo kktRegistrationInfo;
    private LocalDate executeDate;

    public RegistrationType getType() {
        return type;
    }

    public RegistrationTaskData setType(RegistrationType type) {
        this.type = type;
        return this;
    }

    public CashierMeta getCashier() {
        return cashier;
    }

    public RegistrationTaskData setCashier(CashierMeta cashier) {
        this.cashier = cashier;
        return this;
    }

    public String getFnNumber() {
        return fnNumber;
    }

    public RegistrationTaskData setFnNumber(String fnNumber) {
        this.fnNumber = fnNumber;
        return this;
    }

    public ShopInfo getShopInfo() {
        return shopInfo;
    }

    public RegistrationTaskData setShopInfo(ShopInfo shopInfo) {
        this.shopInfo = shopInfo;
        return this;
    }

    public KKTRegistrationInfo getKktRegistrationInfo() {
        return kktRegistrationInfo;
    }

    public RegistrationTaskData setKktRegistrationInfo(KKTRegistrationInfo kktRegistrationInfo) {
        this.kktRegistrationInfo = kktRegistrationInfo;
        return this;
    }

    /**
     * True only when shop info, KKT info and its registry number are all present; the && order
     * stops before calling getRegistryNumber on a null kktRegistrationInfo.
     */
    public boolean hasKktRegisterInfo() {
        return shopInfo != null && kktRegistrationInfo != null && kktRegistrationInfo.getRegistryNumber() != null;
    }

    public LocalDate getExecuteDate() {
        return executeDate;
    }

    public RegistrationTaskData setExecuteDate(LocalDate executeDate) {
        this.executeDate = executeDate;
        return this;
    }

    /**
     * A null executeDate means the task carries no date at all; isPostponed relies on this check
     * first.
     */
    public boolean hasExecutionDate() {
        return executeDate != null;
    }

    public boolean isPostponed() {
        // Postponed only while the date from Now.localDate() is strictly before executeDate: if
        // executeDate is tomorrow, compareTo is negative and this is true; on executeDate itself
        // compareTo is 0, so the task is no longer postponed; with no date it is never postponed.
        return hasExecutionDate() && Now.localDate().compareTo(executeDate) < 0;
    }
}
