/*
 * Holds the state of one licence code as plain flags and an expiry date, filled through setters
 * that return this so they can be chained. Unlike LicenseInfo, nothing here is derived: each flag
 * stays exactly as set. getForbiddenText turns the flags into a localized message that names the
 * licence.
 */
package ru.vallera.pos.fiscalprinter;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import ru.vallera.viki.lang.V;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.Now;

public class LicenseState implements Serializable  {

    private static final long serialVersionUID = -7846721280420224431L;

    private final int licenseCode;
    private boolean unsupported; // код не поддерживается
    private boolean active;      // активирована (зарегистрирована)
    private boolean expired;     // истекла срочность использования
    private LocalDate expireDate;

    /**
     * All flags start false and the date null, so the licence reads as inactive and unlimited.
     */
    public LicenseState(int licenseCode) {
        this.licenseCode = licenseCode;
    }

    public LicenseState(int licenseCode, boolean active, boolean expired) {
        this.licenseCode = licenseCode;
        this.active = active;
        this.expired = expired;
    }

    public boolean isActive() {
        return active;
    }

    public LicenseState setActive(boolean active) {
        this.active = active;
        return this;
    }

    public boolean isExpired() {
        return expired;
    }

    public LicenseState setExpired(boolean expired) {
        this.expired = expired;
        return this;
    }

    public boolean isUnsupported() {
        return unsupported;
    }

    public LicenseState setUnsupported(boolean unsupported) {
        this.unsupported = unsupported;
        return this;
    }

    public LocalDate getExpireDate() {
        return expireDate;
    }

    public LicenseState setExpireDate(LocalDate expireDate) {
        this.expireDate = expireDate;
        return this;
    }

    @Override
    public String toString() {
        return "LicenseState{" +
                "unsupported=" + unsupported +
                ", active=" + active +
                ", expired=" + expired +
                (expireDate != null ? ", expiredDate=" + expireDate.format(Pattern.DDMMYYYY_dots.formatter()) : ", Бессрочно") +
                '}';
    }

    /**
     * The lower bound is strict, so an expiry today (0 days) is not soon; with 10 days, an expiry
     * 1 to 10 days ahead counts.
     */
    public boolean isExpireSoon(long soonDays) {
        if (expireDate == null) {
            return false;
        }
        long days = ChronoUnit.DAYS.between(Now.localDate(), expireDate);
        return days > 0 && days <= soonDays;
    }

    /**
     * Active licences give an empty string; otherwise the expired flag picks the message key, and
     * the unsupported flag is not consulted.
     */
    public String getForbiddenText(){
        return isActive() ? "" : V.L(isExpired()? "Forbidden.LicenseExpired.WithName": "Forbidden.LicenseInactive.WithName", LicenseInfo.getLicenseName(licenseCode));
    }

    public int getLicenseCode() {
        return licenseCode;
    }
}
