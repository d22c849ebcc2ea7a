package ru.cynelin.start.server.national_catalog;

import ru.cynelin.start.server.national_catalog.domain.CatalogInfoResponse;

/**
 * Lookup of product cards in the national catalog by barcode.
 */
public interface NationalCatalogConnector {

    CatalogInfoResponse getCatalogInfo(String barcode);
}
