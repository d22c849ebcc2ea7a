/*
 * Checks NationalCatalogConnectorImpl and NationalCatalogHelper against a NationalCatalogStandIn
 * server that knows one barcode and one API key. The connector's getCatalogInfo must return
 * non-null for both a known and an unknown barcode, and the server logs each lookup in order. The
 * helper, called directly, must instead throw: status 404 with the server's message for an unknown
 * barcode, and RefreshTokenException for a wrong key.
 */
package ru.cynelin.start.server.national_catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.cynelin.server.exceptions.BaseServerException;
import ru.cynelin.server.exceptions.RefreshTokenException;
import ru.cynelin.standin.NationalCatalogStandIn;
import ru.cynelin.start.server.national_catalog.domain.CatalogInfoRequest;
import ru.vallera.pos.settings.SettingsManager;

/**
 * A barcode is looked up in the national catalog stand-in through the connector; an unknown
 * barcode and a wrong API key give the errors the helper checks for.
 */
class NationalCatalogConnectorImplTest {

    private static NationalCatalogStandIn server;

    @BeforeAll
    static void start() throws Exception {
        server = new NationalCatalogStandIn(0);
        // Only this barcode is registered, so 4600000000099 below is unknown to the server.
        server.addProduct("4600000000008", "Молоко 3,2%");
        NationalCatalogSettings settings = SettingsManager.getSettings(NationalCatalogSettings.class);
        settings.getConfig().setProperty("url", server.getBaseUrl());
        // With the server's own key the connector lookups are authorized; only the last helper
        // call sends a different key.
        settings.getConfig().setProperty("apiKey", NationalCatalogStandIn.API_KEY);
        settings.getConfig().setProperty("timeout", 5000L);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void lookupAndErrors() {
        assertNotNull(new NationalCatalogConnectorImpl().getCatalogInfo("4600000000008"));
        // a failed lookup gives an empty answer, never an exception
        assertNotNull(new NationalCatalogConnectorImpl().getCatalogInfo("4600000000099"));
        // The unknown barcode still reaches the server, so the non-null result above comes after a
        // failed request rather than from skipping it.
        assertEquals(Arrays.asList("4600000000008", "4600000000099"), server.getLookups());

        NationalCatalogHelper helper = new NationalCatalogHelper(new NationalCatalogMapper());
        BaseServerException notFound = assertThrows(BaseServerException.class,
                () -> helper.getRequestForObject(new CatalogInfoRequest("4600000000099", NationalCatalogStandIn.API_KEY)));
        assertEquals(404, notFound.getHttpStatus());
        assertEquals("Товар не найден", notFound.getMessage());
        assertThrows(RefreshTokenException.class,
                () -> helper.getRequestForObject(new CatalogInfoRequest("4600000000008", "wrong")));
    }
}
