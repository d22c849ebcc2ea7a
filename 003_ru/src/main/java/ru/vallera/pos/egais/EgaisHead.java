/*
 * Immutable header of a waybill: consignee and shipper ids, TTN number and date, position count
 * and file-format version, with equality meant to match the same waybill across format versions.
 */
package ru.vallera.pos.egais;

import java.io.Serializable;
import java.time.LocalDate;

public class EgaisHead implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String consigneeRegId;
    private final String ttnNumber;
    private final LocalDate ttnDate;
    private final String shipperRegId;
    private final int countOfPositions;
    private final int version;

    /**
     * The constructor accepts nulls, but equals and hashCode dereference the string and date
     * fields, so these must be non-null.
     */
    public EgaisHead(String consigneeRegId, String shipperRegId, LocalDate ttnDate, String ttnNumber, int countOfPositions, int version) {
        this.consigneeRegId = consigneeRegId;
        this.ttnNumber = ttnNumber;
        this.ttnDate = ttnDate;
        this.shipperRegId = shipperRegId;
        this.countOfPositions = countOfPositions;
        this.version = version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        EgaisHead that = (EgaisHead) o;

        if (countOfPositions != that.countOfPositions) {
            return false;
        }
        //Different versions of file format, can be the same file
        if (version == 1) {
        	if (that.version > 1) return false;
        } else if (version > 1) {
        	if (that.version == 1) return false;
        }
        if (!consigneeRegId.equals(that.consigneeRegId)) {
            return false;
        }
        if (!ttnNumber.equals(that.ttnNumber)) {
            return false;
        }
        if (!ttnDate.equals(that.ttnDate)) {
            return false;
        }
        return shipperRegId.equals(that.shipperRegId);

    }

    @Override
    public int hashCode() {
        // Version is left out so that heads which are equal across versions 2 and 3 also hash
        // alike.
        int result = consigneeRegId.hashCode();
        result = 31 * result + ttnNumber.hashCode();
        result = 31 * result + ttnDate.hashCode();
        result = 31 * result + shipperRegId.hashCode();
        result = 31 * result + countOfPositions;
        return result;
    }

    @Override
    public String toString() {
        return ttnDate + " FROM=" + shipperRegId + " TO=" + consigneeRegId + " #" + ttnNumber + '(' + countOfPositions + ')' + " v" + version;
    }

    public LocalDate getTTNDate() {
        return ttnDate;
    }
}
