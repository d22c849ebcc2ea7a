/*
 * Writes a LOCAL-mode erp.properties with a free WebSocket port, reloads ERPSettings, and builds
 * ErpConnectorModule over mocked services. An ErpStandIn client connects once the module listens.
 * The test registers through processTasks, stores the UUID the client answered with, and sends two
 * invoices, telling the client to fail accept_invoice before the second. The mocked catalog shows
 * the outcome: markProductsAsSentToErp for the accepted invoice and incProductsErpTryCount for the
 * refused one.
 */
package ru.cynelin.start.server.erp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import ru.cynelin.edo.EdoWayBill;
import ru.cynelin.edo.EdoWayBillPosition;
import ru.cynelin.standin.ErpStandIn;
import ru.cynelin.start.server.hub.domain.HubResponseResult;
import ru.cynelin.start.server.hub.domain.register.RegisterRequest;
import ru.cynelin.start.server.hub.domain.register.RegisterResponse;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.settings.ERPSettings;
import ru.vallera.pos.settings.Settings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.catalog.StartCatalogService;
import ru.vallera.pos.start.loyal.StartLoyalService;

/**
 * The register's WebSocket server (LOCAL mode) with the 1C stand-in connected: registration at the
 * ERP, then an EDO invoice sent to it, accepted once and refused once.
 */
class ErpConnectorModuleTest {

    @Test
    void registerAndExchangeInvoiceWith1C() throws Exception {
        int port;
        // Port 0 yields a free port. The socket is closed again so the module's WebSocket server
        // can take it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path file = Settings.CONFIG_PATH.resolve("erp.properties");
        Files.createDirectories(file.getParent());
        Properties erpProperties = new Properties();
        // Keys already in the file are loaded first, so only the keys listed below change and the
        // rest of the file is kept.
        if (Files.exists(file)) {
            try (Reader in = Files.newBufferedReader(file)) {
                erpProperties.load(in);
            }
        }
        // Every value is a String, because Properties.store writes only String keys and values.
        erpProperties.putAll(Map.of("active", "false", "erpUUID", "", "connectionType", "LOCAL", "webSocketPort", String.valueOf(port),
                "taskTimeout", "5", "invoicesExportDate", "2000-01-01 00:00:00"));
        try (Writer out = Files.newBufferedWriter(file)) {
            erpProperties.store(out, null);
        }
        // load() rereads the file, so the ERPSettings instance SettingsManager returns has the new
        // port before the module is built.
        SettingsManager.getSettings(ERPSettings.class).load();

        StartCatalogService catalog = mock(StartCatalogService.class);
        StatusListener status = mock(StatusListener.class);
        ErpConnectorModule erp = new ErpConnectorModule(mock(CheckService.class), mock(StartLoyalService.class), catalog, mock(FiscalPrinter.class));
        erp.setStatusListener(status);
        // Turning the module on is followed by the connect loop below, which waits until its
        // server accepts the client.
        erp.setActive(true);
        UUID erpUUID = UUID.randomUUID();
        ErpStandIn oneC = null;
        // Retries every 100 ms while connect throws IllegalStateException. At i == 50, the 51st
        // failure, the exception is rethrown, so the wait is about 5 s in all.
        for (int i = 0; oneC == null; i++) {
            try {
                oneC = ErpStandIn.connect(URI.create("ws://127.0.0.1:" + port), erpUUID);
            } catch (IllegalStateException e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        try {
            // Waits up to 5 s for the module to report the connection before any task is sent.
            verify(status, timeout(5000)).onConnect();

            // The reply must carry the UUID the client was created with, and the client's first
            // logged task must be "register".
            RegisterResponse registered = erp.processTasks(new RegisterRequest(null, "model", "Model", "1234"));
            assertEquals(HubResponseResult.OK, registered.getResult());
            assertEquals(erpUUID, registered.getData().getErpUUID());
            assertEquals("register", oneC.getTasks().get(0).get("type").asText());
            // The UUID from the reply is stored explicitly, and only then must isRegistered hold.
            erp.setErpUUID(erpUUID);
            assertTrue(erp.isRegistered());

            // Counts down once per invoice callback, so both the accepted and the refused invoice
            // must call back within 5 s.
            CountDownLatch sent = new CountDownLatch(2);
            erp.sendInvoice(invoice("doc-1"), d -> sent.countDown());
            // Acceptance shows on the catalog mock as sent products. The client's second task is
            // the invoice, with unique_id equal to the doc flow id.
            verify(catalog, timeout(5000)).markProductsAsSentToErp(anyList());
            assertEquals("accept_invoice", oneC.getTasks().get(1).get("type").asText());
            assertEquals("doc-1", oneC.getTasks().get(1).at("/data/unique_id").asText());

            // 1C refuses: the products of the invoice get one more try
            oneC.fail("accept_invoice");
            erp.sendInvoice(invoice("doc-2"), d -> sent.countDown());
            // The refusal shows as a raised try count, waited for for up to 5 s.
            verify(catalog, timeout(5000)).incProductsErpTryCount(anyList());
            assertTrue(sent.await(5, TimeUnit.SECONDS));
        } finally {
            // oneC is non-null here, because the loop above only ends with a connection or by
            // throwing before the try is entered.
            oneC.stop();
            erp.stop();
        }
    }

    /**
     * Builds an invoice with one position, quantity 1 at 89.00, using id as both the doc flow id
     * and the number.
     */
    private static EdoWayBill invoice(String id) {
        EdoWayBill bill = new EdoWayBill().setDocFlowId(id);
        bill.setNumber(id);
        bill.setDate(LocalDateTime.now());
        bill.getPositions().put("1", new EdoWayBillPosition().setProductName("Молоко")
                .setQuantity(BigDecimal.ONE).setRealQuantity(BigDecimal.ONE).setCost(new BigDecimal("89.00")));
        return bill;
    }
}
