/*
 * Models one scanned barcode with its kind, an optional error and a nested collection of child
 * barcodes. The one-argument constructor sets the kind by checking whether the code parses as a
 * valid excise barcode. getCheckBarcode passes CIS codes through EdoUtils.checkBarcode and returns
 * transport codes unchanged. Equality and hash use only the barcode text and kind, so the error
 * and the children do not affect set or map membership.
 */
package ru.cynelin.edo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

public class EdoBarcodeData {

    private final String barcode;
    private final BarcodeDataType barcodeDataType;
    private EdoWayBillError error;

    /**
     * Starts as an empty list; setBarcodes replaces the reference, so the caller's collection is
     * used directly.
     */
    private Collection<EdoBarcodeData> barcodes = new ArrayList<>();

    public EdoBarcodeData(String barcode) {
        this.barcode = barcode;
        // The kind is fixed at construction: a code that ParsedExciseBarcode accepts is CIS, and
        // any other code, including one it rejects, is TRANSPORT.
        this.barcodeDataType = ParsedExciseBarcode.of(barcode).isValid() ? BarcodeDataType.CIS : BarcodeDataType.TRANSPORT;
    }

    /**
     * The given type is stored as is, with no parsing of the barcode.
     */
    public EdoBarcodeData(String barcode, BarcodeDataType type) {
        this.barcode = barcode;
        this.barcodeDataType = type;
    }

    public String getBarcode() {
        return barcode;
    }

    public BarcodeDataType getBarcodeDataType() {
        return barcodeDataType;
    }

    public Collection<EdoBarcodeData> getBarcodes() {
        return barcodes;
    }

    public EdoBarcodeData setBarcodes(Collection<EdoBarcodeData> barcodes) {
        this.barcodes = barcodes;
        return this;
    }

    public EdoWayBillError getError() {
        return error;
    }

    public EdoBarcodeData setError(EdoWayBillError error) {
        this.error = error;
        return this;
    }

    public String getCheckBarcode() {
        return barcodeDataType == BarcodeDataType.CIS ? EdoUtils.checkBarcode(barcode) : barcode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EdoBarcodeData that = (EdoBarcodeData) o;
        if ( !Objects.equals(barcode, that.barcode) ) return false;
        return barcodeDataType == that.barcodeDataType;
    }

    @Override
    public int hashCode() {
        int result = barcode != null ? barcode.hashCode() : 0;
        result = 31 * result + (barcodeDataType != null ? barcodeDataType.hashCode() : 0);
        return result;
    }
}
