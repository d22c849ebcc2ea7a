/*
 * Exercises KonturMarketConnectorImpl.poll against a KonturMarketStandIn server.
 * KonturMarketSettings is pointed at the server's base URL with login values, and a catalog task
 * is queued. One poll must return the task parsed into typed KonturMarketProduct fields and also
 * report the ids passed in as completed. A second poll, made while the server is switched to
 * unavailable, must surface its 503 as a BaseServerException.
 */
package ru.cynelin.start.server.kontur_market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import ru.cynelin.server.exceptions.BaseServerException;
import ru.cynelin.standin.KonturMarketStandIn;
import ru.cynelin.start.server.kontur_market.data.CatalogTask;
import ru.cynelin.start.server.kontur_market.data.KonturMarketProduct;
import ru.cynelin.start.server.kontur_market.data.RequestDataType;
import ru.vallera.pos.kabinet.ProductType;
import ru.vallera.pos.kabinet.TaxMeta;
import ru.vallera.pos.settings.SettingsManager;

/**
 * The register polls the Kontur Market stand-in for a catalog task through the connector, and
 * meets the service's 503 answer.
 */
class KonturMarketConnectorImplTest {

    private static KonturMarketStandIn server;

    @BeforeAll
    static void start() throws Exception {
        server = new KonturMarketStandIn(0);
        KonturMarketSettings settings = SettingsManager.getSettings(KonturMarketSettings.class);
        settings.getConfig().setProperty("servicesHost", server.getBaseUrl());
        settings.getConfig().setProperty("username", "cash");
        settings.getConfig().setProperty("password", "secret");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void pollCatalogTaskAndUnavailable() throws Exception {
        // This test relies on poll working with both constructor arguments null.
        KonturMarketConnectorImpl connector = new KonturMarketConnectorImpl(null, null);
        // Task 5 carries one product; its price 45.50, tax NDS_10 and type COUNTABLE are checked
        // below against their typed fields.
        server.addTask(5, "insert_products", new ObjectMapper().readTree("{\"updatedProducts\":[{"
                + "\"id\":\"6f1c3e3a-1b51-4b8c-9a8c-1d2f3e4a5b6c\",\"name\":\"Хлеб\",\"measureCode\":\"шт\","
                + "\"price\":45.50,\"tax\":\"NDS_10\",\"type\":\"COUNTABLE\",\"barcodes\":[\"4600000000015\"],"
                + "\"goodsAttribute\":\"PIECE_PRODUCT\"}]}"));

        // The argument lists earlier task ids to report back; 4 here has nothing to do with the
        // queued task 5, and the server must record exactly [4].
        List<CatalogTask> tasks = connector.poll(Collections.singletonList(4L));
        assertEquals(1, tasks.size());
        assertEquals(RequestDataType.insert_products, tasks.get(0).getDataType());
        KonturMarketProduct product = tasks.get(0).getData().getUpdatedProducts().get(0);
        assertEquals("Хлеб", product.getName());
        // compareTo is used rather than equals, because BigDecimal.equals also compares scale, so
        // 45.5 and 45.50 would not be equal.
        assertEquals(0, new BigDecimal("45.50").compareTo(product.getPrice()));
        assertEquals(TaxMeta.NDS_10, product.getTax());
        assertEquals(ProductType.COUNTABLE, product.getType());
        assertTrue(product.getBarcodes().contains("4600000000015"));
        assertEquals(Collections.singletonList(4L), server.getCompleted());

        // Reset in finally so that a failed assertion does not leave the shared server refusing
        // requests.
        server.setUnavailable(true);
        try {
            BaseServerException e = assertThrows(BaseServerException.class, () -> connector.poll(Collections.emptyList()));
            assertEquals(503, e.getHttpStatus());
        } finally {
            server.setUnavailable(false);
        }
    }
}
