/*
 * Holds the result data for one position of a waybill act: identity, informBRegId, barcode, real
 * quantity, productVCode and two lists of excise barcodes. The two barcode lists have no setters.
 * Each is created empty on first read, and callers fill it by adding to the list the getter
 * returns. Excise status is not stored; it is worked out from productVCode by EgaisUtils on each
 * call.
 */
package ru.vallera.pos.egais;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class EgaisWayBillActPosition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String identity;
    private String informBRegId;
    private String barcode;
    private BigDecimal realQuantity;
    private List<String> exciseBarcodes;
    private List<String> ttnExciseBarcodes;
    private String productVCode;

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getInformBRegId() {
        return informBRegId;
    }

    public void setInformBRegId(String informBRegId) {
        this.informBRegId = informBRegId;
    }

    public BigDecimal getRealQuantity() {
        return realQuantity;
    }

    public void setRealQuantity(BigDecimal realQuantity) {
        this.realQuantity = realQuantity;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public List<String> getExciseBarcodes() {
        // Created lazily, so this never returns null. The same list instance is returned on later
        // calls, so additions made by callers persist.
        if (exciseBarcodes == null) {
            exciseBarcodes = new ArrayList<>();
        }
        return exciseBarcodes;
    }

    public List<String> getTTNExciseBarcodes() {
        // Works like getExciseBarcodes but for a separate list; the two lists are never merged
        // here.
        if (ttnExciseBarcodes == null) {
            ttnExciseBarcodes = new ArrayList<>();
        }
        return ttnExciseBarcodes;
    }

    public boolean isExcise() {
        // Computed on every call, so changing productVCode changes the result.
        return EgaisUtils.isExcise(productVCode);
    }

    public String getProductVCode() {
        return productVCode;
    }

    public void setProductVCode(String productVCode) {
        this.productVCode = productVCode;
    }



}
