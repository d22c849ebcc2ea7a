package ru.cynelin.start.server.national_catalog.domain;

/**
 * The national catalog's answer about a barcode.
 */
public class CatalogInfoResponse {
}
