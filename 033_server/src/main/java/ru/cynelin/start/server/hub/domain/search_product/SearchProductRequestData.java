/*
 * Carries the barcode for a product search; the value is fixed once the constructor sets it.
 */
package ru.cynelin.start.server.hub.domain.search_product;

import ru.cynelin.domain.BaseRequestData;

public class SearchProductRequestData implements BaseRequestData {
    private String barcode;

    public SearchProductRequestData(String barcode) {
        this.barcode = barcode;
    }
}
