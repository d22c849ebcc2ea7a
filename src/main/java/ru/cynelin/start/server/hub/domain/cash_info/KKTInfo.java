/*
 * Holds the fiscal printer and FN state for the hub as a mutable bean whose setters each return
 * this, so calls can be strung together. equals compares every field, while hashCode uses only the
 * factory number and the FN number. Objects that are equal by equals also share those two values,
 * so the hash rule still holds.
 */
package ru.cynelin.start.server.hub.domain.cash_info;

import java.io.Serializable;
import java.util.Objects;

/**
 * The state of the fiscal printer and its FN sent to the hub.
 */
public class KKTInfo implements Serializable {
    private boolean fnRegistered;
    private boolean kktRegistered;
    private String kktFactoryNumber;
    private String kktRegistryName;
    private String fnNumber;
    private String fnRegistryName;
    private String fnFullness;
    /**
     * Boxed Long, so it can be left null; equals compares it with Objects.equals, which treats two
     * nulls as equal.
     */
    private Long daysBeforeExpire;
    private String ffdVersion;
    /**
     * Compared by value in equals through License.equals, which compares the service lists.
     */
    private License license;

    /**
     * Setters return this, e.g. new KKTInfo().setFnRegistered(true).setFnNumber(n) builds the
     * object in one expression.
     */
    public KKTInfo setFnRegistered(boolean fnRegistered) {
        this.fnRegistered = fnRegistered;
        return this;
    }

    public KKTInfo setKktRegistered(boolean kktRegistered) {
        this.kktRegistered = kktRegistered;
        return this;
    }

    public KKTInfo setKktFactoryNumber(String kktFactoryNumber) {
        this.kktFactoryNumber = kktFactoryNumber;
        return this;
    }

    public KKTInfo setKktRegistryName(String kktRegistryName) {
        this.kktRegistryName = kktRegistryName;
        return this;
    }

    public KKTInfo setFnNumber(String fnNumber) {
        this.fnNumber = fnNumber;
        return this;
    }

    public KKTInfo setFnRegistryName(String fnRegistryName) {
        this.fnRegistryName = fnRegistryName;
        return this;
    }

    public KKTInfo setFnFullness(String fnFullness) {
        this.fnFullness = fnFullness;
        return this;
    }

    public KKTInfo setDaysBeforeExpire(Long daysBeforeExpire) {
        this.daysBeforeExpire = daysBeforeExpire;
        return this;
    }

    public KKTInfo setFfdVersion(String ffdVersion) {
        this.ffdVersion = ffdVersion;
        return this;
    }

    public KKTInfo setLicense(License license) {
        this.license = license;
        return this;
    }

    public boolean isFnRegistered() {
        return fnRegistered;
    }

    public boolean isKktRegistered() {
        return kktRegistered;
    }

    public String getKktFactoryNumber() {
        return kktFactoryNumber;
    }

    public String getKktRegistryName() {
        return kktRegistryName;
    }

    public String getFnNumber() {
        return fnNumber;
    }

    public String getFnRegistryName() {
        return fnRegistryName;
    }

    public String getFnFullness() {
        return fnFullness;
    }

    public Long getDaysBeforeExpire() {
        return daysBeforeExpire;
    }

    public String getFfdVersion() {
        return ffdVersion;
    }

    public License getLicense() {
        return license;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null, so equals(null) returns false.
        if (!(o instanceof KKTInfo)) return false;
        KKTInfo k = (KKTInfo) o;
        return fnRegistered == k.fnRegistered && kktRegistered == k.kktRegistered
                && Objects.equals(kktFactoryNumber, k.kktFactoryNumber) && Objects.equals(kktRegistryName, k.kktRegistryName)
                && Objects.equals(fnNumber, k.fnNumber) && Objects.equals(fnRegistryName, k.fnRegistryName)
                && Objects.equals(fnFullness, k.fnFullness) && Objects.equals(daysBeforeExpire, k.daysBeforeExpire)
                && Objects.equals(ffdVersion, k.ffdVersion) && Objects.equals(license, k.license);
    }

    @Override
    public int hashCode() {
        // Only two fields feed the hash, so two infos that differ just in flags or fullness get
        // the same hash. That is allowed because equal objects still hash alike, but making equals
        // ignore either of these two fields would break the contract.
        return Objects.hash(kktFactoryNumber, fnNumber);
    }
}
