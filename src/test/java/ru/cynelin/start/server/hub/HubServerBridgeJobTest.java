/*
 * Wires HubServerBridgeImpl over real StartCatalogServiceImpl and StartCheckServiceImpl on a fresh
 * PostgreSQL database, with a HubStandIn built with port 0 as the hub, and registers once during
 * setup. A Spring context published through ApplicationContextProvider supplies the hub task
 * processors with the catalog, the check service and the other beans. The first test queues two
 * upsert_product tasks, polls them, runs them through TaskProcessorFactory and posts the results
 * with a second poll. The second test records a full sale and a closed shift, then sends documents
 * twice; the hub fails the first send.
 */
package ru.cynelin.start.server.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.GenericApplicationContext;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import ru.cynelin.standin.HubStandIn;
import ru.cynelin.start.catalog.Tax;
import ru.cynelin.start.server.hub.task.Task;
import ru.cynelin.start.server.hub.taskprocessor.TaskProcessorFactory;
import ru.cynelin.start.server.kontur_market.KonturMarketConnector;
import ru.cynelin.start.services.commandline.CommandLineService;
import ru.cynelin.start.services.db.DBServiceImpl;
import ru.cynelin.start.services.db.DatabaseSettings;
import ru.cynelin.start.services.db.PostgresService;
import ru.cynelin.start.services.db.init.PostgresDBHandler;
import ru.cynelin.start.services.script.CashScriptService;
import ru.cynelin.payment_systems.PaymentSystem;
import ru.vallera.pos.bank.Bank;
import ru.vallera.pos.catalog.CatalogService;
import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.catalog.limits.ProductLimitsService;
import ru.vallera.pos.catalog.service.start.StartCatalogServiceImpl;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.InsertType;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.ReportShiftEntity;
import ru.vallera.pos.check.ReportShiftType;
import ru.vallera.pos.check.ShiftStatusData;
import ru.vallera.pos.check.UserEntity;
import ru.vallera.pos.check.service.start.DocumentDAO;
import ru.vallera.pos.check.service.start.StartCheckServiceImpl;
import ru.vallera.pos.datasource.HibernateFactoryImpl;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.LicenseState;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.payments.CashPaymentEntity;
import ru.vallera.pos.settings.ServerSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.ExchangeManager;
import ru.vallera.pos.start.loyal.StartLoyalService;
import ru.vallera.pos.techprocess.TechProcessEvents;
import ru.vallera.viki.dependencies.ApplicationContextProvider;
import ru.vallera.viki.user.VikiUserService;

/**
 * The cash joins the hub stand-in through HubServerBridgeImpl as the program wires it, over the real
 * catalog and check services on a database of their own: it registers, polls a task that adds a
 * product to the catalog (run by the hub task processors; a product the catalog refuses is reported
 * as an error), and sends a closed shift's documents (a REQUEST_FAILURE counts a try and leaves them
 * unsent). The fiscal printer is a mock reporting its registry and FN numbers.
 */
class HubServerBridgeJobTest {

    private static HubStandIn hub;
    private static DatabaseSettings settings;
    private static DBServiceImpl db;
    private static StartCatalogServiceImpl catalog;
    private static StartCheckServiceImpl checks;
    private static HubServerBridgeImpl bridge;
    /**
     * The owner returned by register in setup, checked by the first test.
     */
    private static String owner;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        hub = new HubStandIn(0);
        ServerSettings server = SettingsManager.getSettings(ServerSettings.class);
        // The hub address is set as a host with its scheme plus a separate port.
        server.getConfig().setProperty("hubHost", "http://127.0.0.1");
        server.getConfig().setProperty("hubPort", hub.getPort());

        Path properties = dir.resolve("database.properties");
        Files.writeString(properties, "db_name=test_hub_bridge_" + UUID.randomUUID().toString().replace("-", ""));
        settings = new DatabaseSettings(properties);
        db = new DBServiceImpl(new PostgresService(settings), new CommandLineService());
        // The catalog is built with this limits service, which is why limits.start() runs before
        // catalog.start().
        ProductLimitsService limits = new ProductLimitsService(db);
        catalog = new StartCatalogServiceImpl(db, null, limits);
        StartLoyalService loyal = mock(StartLoyalService.class);
        FiscalPrinter fp = mock(FiscalPrinter.class);
        FiscalPrinterInfo info = mock(FiscalPrinterInfo.class);
        // These registry and FN numbers are the ones openShiftNew gets in the second test, and the
        // FN number is looked for in the sent purchases.
        when(info.getRegNum()).thenReturn("0000000001012345");
        when(info.getFnNumber()).thenReturn("9999078900001234");
        when(fp.getInfo()).thenReturn(info);
        // Echoes the int argument into a new LicenseState, so any licence query gets an object
        // rather than null.
        when(fp.getLicenseState(anyInt())).thenAnswer(a -> new LicenseState(a.getArgument(0)));
        HibernateFactoryImpl hibernate = new HibernateFactoryImpl(db);
        checks = new StartCheckServiceImpl(new DocumentDAO(db), mock(ExchangeManager.class), hibernate, loyal,
                mock(CashScriptService.class), fp, mock(Bank.class), mock(PaymentSystem.class));
        bridge = new HubServerBridgeImpl(checks, fp, catalog, loyal);
        // Task processors get their dependencies from this context, so the beans they use are
        // registered here, the unneeded ones as mocks.
        GenericApplicationContext context = new GenericApplicationContext();
        context.registerBean(CatalogService.class, () -> catalog);
        context.registerBean(CheckService.class, () -> checks);
        context.registerBean(FiscalPrinter.class, () -> fp);
        context.registerBean(HubServerBridge.class, () -> bridge);
        context.registerBean(TechProcessEvents.class, () -> mock(TechProcessEvents.class));
        context.registerBean(VikiUserService.class, () -> mock(VikiUserService.class));
        context.registerBean(StartLoyalService.class, () -> loyal);
        context.registerBean(KonturMarketConnector.class, () -> mock(KonturMarketConnector.class));
        // A GenericApplicationContext cannot hand out beans until it is refreshed, so refresh
        // comes before the context is published.
        context.refresh();
        new ApplicationContextProvider().setApplicationContext(context);
        // Start order matters: limits before the catalog built on them, Hibernate before the check
        // service that uses it, and the bridge last, once its services run.
        limits.start();
        catalog.start();
        hibernate.start();
        checks.start();
        bridge.start();
        // Registering in setup gives both tests a registered cash, and the owner must also be
        // stored in ServerSettings, as the first test checks.
        owner = bridge.register("1234");
    }

    @AfterAll
    static void stop() {
        // The shared handler is closed before the drop so that its connection does not keep the
        // database in use.
        hub.stop();
        db.getHandler().close();
        try (PostgresDBHandler postgres = new PostgresDBHandler(settings)) {
            postgres.dropConnections(settings.getDBName());
            postgres.dropDatabaseIfExists(settings.getDBName());
        }
    }

    @Test
    void registersAndPollsTaskThatAddsProductToCatalog() throws Exception {
        assertEquals(HubStandIn.OWNER, owner);
        assertEquals(HubStandIn.OWNER, SettingsManager.getSettings(ServerSettings.class).getOwner());

        ObjectMapper json = new ObjectMapper();
        // The price 8900 is expected back unchanged from milk.getPrice().getPrice().
        hub.addTask(7, "upsert_product", json.readTree(
                "{\"name\":\"Молоко\",\"item\":\"42\",\"price\":8900,\"type\":\"COUNTABLE\",\"tax\":\"NDS_20\",\"precision\":1.0,\"barcodes\":[\"4600000000008\"]}"));
        // no precision: the catalog refuses the product, and the hub is told why
        hub.addTask(8, "upsert_product", json.readTree(
                "{\"name\":\"Кефир\",\"item\":\"43\",\"price\":6500,\"type\":\"COUNTABLE\",\"tax\":\"NDS_20\",\"barcodes\":[\"4600000000015\"]}"));
        // The first poll reports no results and must receive both queued tasks.
        List<Task> tasks = bridge.poll(Collections.emptyList());
        assertEquals(2, tasks.size());
        // The results of processing are posted with this second poll. They must arrive in task
        // order, 7 then 8.
        bridge.poll(TaskProcessorFactory.processTasks(tasks));

        ProductEntity milk = catalog.getGoodsByBarCode("4600000000008");
        assertNotNull(milk);
        assertEquals("Молоко", milk.getName());
        assertEquals(8900L, milk.getPrice().getPrice());
        // The refused product must leave no entry for its barcode.
        assertNull(catalog.getGoodsByBarCode("4600000000015"));
        List<JsonNode> results = hub.getTaskResults();
        assertEquals(7, results.get(0).get("taskId").asLong());
        assertEquals("SUCCESS", results.get(0).get("result").asText(), results.toString());
        assertEquals("ERROR", results.get(1).get("result").asText(), results.toString());
        // The error text must name getPrecision, the field the refused task lacked.
        assertTrue(results.get(1).get("message").asText().contains("getPrecision"), results.toString());
    }

    @Test
    void sendsClosedShiftDocuments() throws Exception {
        // A sale needs a cash session and an open shift first; the registry and FN numbers match
        // the printer mock.
        checks.createSessionCash(new UserEntity().setName("Иванов"));
        checks.openShiftNew("0000000001012345", "9999078900001234", 1L, 0L, new ShiftStatusData());
        PositionEntity bread = new PositionEntity();
        bread.setItem("1");
        bread.setName("Хлеб");
        bread.setBarCode("4600000000001");
        bread.setProductType("ProductPieceEntity");
        bread.setPrecision(1.0);
        bread.setTax(Tax.NDS_20);
        bread.setPriceStart(4000L);
        bread.setQnty(2000L);
        checks.addPosition(bread, true, InsertType.Directory);
        PurchaseEntity sale = checks.getCheck();
        CashPaymentEntity cash = new CashPaymentEntity();
        // Paying exactly getCheckSumEnd covers the check in full.
        cash.setSumPay(sale.getCheckSumEnd());
        checks.addPayment(cash);
        checks.fiscalizeStart();
        // The check gets fiscal document number 1, and the Z report below gets 2.
        checks.fiscalizeCheck("1");
        checks.clearCheck(sale);
        // A CLOSE_SHIFT report is created, numbered and saved before closeShift, which gives the
        // hub a shift document to receive.
        ReportShiftEntity z = new ReportShiftEntity();
        z.setReportShiftType(ReportShiftType.CLOSE_SHIFT);
        z.setDateCreate(new java.util.Date());
        z = checks.createReport(z);
        z.setFiscalDocNum("2");
        checks.saveReportShift(z);
        checks.closeShift(null);

        // the hub fails the first purchases report: the purchase stays unsent with one try counted
        hub.failNext("purchase_document_report");
        // In the first send the hub fails purchase_document_report, so the purchase's hub try
        // count must go from 0 to 1 and the hub must record no documents.
        bridge.sendDocumentsAndCounters();
        // Sending runs in the background, so this polls for at most 100 × 100 ms = 10 s.
        for (int i = 0; i < 100 && checks.getPurchaseByID(sale.getId()).getHubTryCount() == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, checks.getPurchaseByID(sale.getId()).getHubTryCount());
        assertTrue(hub.getDocuments().isEmpty());

        bridge.sendDocumentsAndCounters();
        // The second send waits until getUnsentDocuments, given the registration date and 3,
        // returns an empty list.
        for (int i = 0; i < 100 && !checks.getUnsentDocuments(SettingsManager.getSettings(ServerSettings.class).getRegistrationDate(), 3).isEmpty(); i++) {
            Thread.sleep(100);
        }
        List<String> methods = hub.getDocuments().stream().map(d -> d.get("method").asText()).collect(Collectors.toList());
        assertTrue(methods.contains("purchase_document_report") && methods.contains("shift_document_report"), methods.toString());
        // The purchases report is found at the index of its method name, and its data must contain
        // the product name and the FN number.
        JsonNode purchases = hub.getDocuments().get(methods.indexOf("purchase_document_report")).get("data");
        assertTrue(purchases.toString().contains("Хлеб") && purchases.toString().contains("9999078900001234"), purchases.toString());
        // A successful send must leave the purchase marked as sent to the hub.
        assertTrue(checks.getPurchaseByID(sale.getId()).isHubSent());
    }
}
