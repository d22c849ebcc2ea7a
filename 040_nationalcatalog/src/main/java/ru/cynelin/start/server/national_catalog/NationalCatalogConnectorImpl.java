/*
 * Looks up a product by barcode in the national catalog without passing failures on: a blank
 * barcode, or any exception while building or sending the request, yields an empty
 * CatalogInfoResponse.
 */
package ru.cynelin.start.server.national_catalog;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.settings.SettingsManager;
import ru.cynelin.start.server.national_catalog.domain.CatalogInfoRequest;
import ru.cynelin.start.server.national_catalog.domain.CatalogInfoResponse;

public class NationalCatalogConnectorImpl implements NationalCatalogConnector {

    private final Logger log = LoggerFactory.getLogger(getClass());
    private final NationalCatalogHelper helper = new NationalCatalogHelper(new NationalCatalogMapper());
    private final NationalCatalogSettings settings = SettingsManager.getSettings(NationalCatalogSettings.class);

    public CatalogInfoResponse getCatalogInfo(String barcode) {
        try {
            // The API key from the settings goes into every request, and the cast expects the
            // helper to return a CatalogInfoResponse.
            return StringUtils.isNotBlank(barcode) ?
                (CatalogInfoResponse) helper.getRequestForObject(new CatalogInfoRequest(barcode, settings.getApiKey())) :
                new CatalogInfoResponse();
        } catch (Exception e) {
            // Logs the exception's class and message but not its stack trace.
            log.warn("Can't get product info by barcode '{}' from National Catalog. {}.Message is '{}'",
                    barcode, e.getClass().getSimpleName(), e.getMessage());
            return new CatalogInfoResponse();
        }
    }
}
