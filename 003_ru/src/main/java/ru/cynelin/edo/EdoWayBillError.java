/*
 * Describes one problem found for a marked code during waybill acceptance and turns it into a
 * user-facing alert line. The fluent setters return the same instance so callers can chain them.
 * getDescription reads the shipper, owner and status fields to pick which alert to show. Equality
 * and hashing cover only the shipper and owner INNs, the cis and the status, so in a HashSet two
 * errors that differ only by names count as one.
 */
package ru.cynelin.edo;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.viki.lang.V;
import ru.cynelin.edo.cis.Status;

public class EdoWayBillError {

    private String shipperInn;
    private String shipperName;
    private String ownerInn;
    private String ownerName;
    private String cis;
    private Status status;

    /**
     * An owner mismatch takes priority over a status problem: when ownerInn is set and differs
     * from shipperInn, only the owner alert is produced. Spaces in both names become non-breaking
     * spaces so each name stays on one line. With no mismatch and a compatible status the result
     * is an empty string; otherwise it is one line ending in a newline.
     */
    public String getDescription() {
        StringBuilder sb = new StringBuilder();
        if ((getOwnerInn() != null) && !StringUtils.equals(getOwnerInn(), getShipperInn())) {
            sb.append(V.L("Edo.Acceptance.OwnerAlert", StringUtils.replaceChars(getShipperName(), ' ', '\u00A0'),
                    StringUtils.replaceChars(getOwnerName(), ' ', '\u00A0'))).append("\n");
        } else if (getStatus().isIncompatible(true)) {
            sb.append(V.L("Edo.Acceptance.StatusAlert", getStatus().getDescription())).append("\n");
        }
        return sb.toString();
    }

    public EdoWayBillError setShipperInn(String shipperInn) {
        this.shipperInn = shipperInn;
        return this;
    }

    public String getShipperInn() {
        return shipperInn;
    }

    public String getShipperName() {
        return shipperName;
    }

    public EdoWayBillError setShipperName(String shipperName) {
        this.shipperName = shipperName;
        return this;
    }

    public String getOwnerInn() {
        return ownerInn;
    }

    public EdoWayBillError setOwnerInn(String ownerInn) {
        this.ownerInn = ownerInn;
        return this;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public EdoWayBillError setOwnerName(String ownerName) {
        this.ownerName = ownerName;
        return this;
    }

    public String getCis() {
        return cis;
    }

    public EdoWayBillError setCis(String cis) {
        this.cis = cis;
        return this;
    }

    public Status getStatus() {
        return status;
    }

    public EdoWayBillError setStatus(Status status) {
        this.status = status;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EdoWayBillError that = (EdoWayBillError) o;
        return Objects.equals(shipperInn, that.shipperInn) && Objects.equals(ownerInn, that.ownerInn) && Objects.equals(cis, that.cis) && status == that.status;
    }

    @Override
    public int hashCode() {
        return Objects.hash(shipperInn, ownerInn, cis, status);
    }

    public EdoWayBillError toError() {
        return null;
    }

}
