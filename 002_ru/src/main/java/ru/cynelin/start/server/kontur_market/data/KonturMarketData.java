/*
 * Serializable payload holding products to update, product ids to delete, a VNC request task and
 * key and pin strings. The two list getters create their lists on demand, while the other getters
 * may return null.
 */
package ru.cynelin.start.server.kontur_market.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ru.cynelin.start.server.vnc.VNCRequestTaskData;

public class KonturMarketData implements Serializable {

    private List<KonturMarketProduct> updatedProducts;
    private List<UUID> deletedProductIds;
    private VNCRequestTaskData vncRequestTaskData;
    private String key;
    private String pin;

    public List<KonturMarketProduct> getUpdatedProducts() {
        // Creates an empty list on first access, so callers never get null and can add to the
        // returned list, which is the stored one; getDeletedProductIds does the same.
        if (updatedProducts == null) {
            updatedProducts = new ArrayList<>();
        }
        return updatedProducts;
    }

    public List<UUID> getDeletedProductIds() {
        if (deletedProductIds == null) {
            deletedProductIds = new ArrayList<>();
        }
        return deletedProductIds;
    }

    public VNCRequestTaskData getVncRequestTaskData() {
        return vncRequestTaskData;
    }

    public String getKey() {
        return key;
    }

    public String getPin() {
        return pin;
    }
}
