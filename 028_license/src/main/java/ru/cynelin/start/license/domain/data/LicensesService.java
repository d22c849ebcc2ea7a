/*
 * Links a service to a license. The expiry period is stored as its ISO-8601 text and exposed as a
 * java.time.Period.
 */
package ru.cynelin.start.license.domain.data;

import java.time.Period;
import java.util.Optional;

public class LicensesService {

    private Long id;
    private License license;
    private Service service;
    private String expirePeriod;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public License getLicense() {
        return license;
    }

    public LicensesService setLicense(License license) {
        this.license = license;
        return this;
    }

    public Service getService() {
        return service;
    }

    public LicensesService setService(Service service) {
        this.service = service;
        return this;
    }

    public Period getExpirePeriod() {
        // Parses on every call: "P6M" gives six months, null gives null, and malformed text throws
        // DateTimeParseException.
        return Optional.ofNullable(expirePeriod).map(Period::parse).orElse(null);
    }

    public LicensesService setExpirePeriod(Period expirePeriod) {
        // Period.ofMonths(6) is stored as "P6M"; passing null clears the field.
        this.expirePeriod = Optional.ofNullable(expirePeriod).map(Period::toString).orElse(null);
        return this;
    }
}
