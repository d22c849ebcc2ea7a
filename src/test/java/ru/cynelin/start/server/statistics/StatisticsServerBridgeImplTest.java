/*
 * Runs StatisticsServerBridgeImpl end to end against an UpdateServerStandIn that has one release
 * published. The bridge is built with mocked device services and started, then given a consumer
 * that completes a future, then asked to send statistics. The answer is read through a
 * CompletableFuture with a 10 second limit, so the test still passes if the consumer is called on
 * another thread. The test then checks the version handed on and the single report the server
 * stored.
 */
package ru.cynelin.start.server.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

import ru.cynelin.standin.UpdateServerStandIn;
import ru.cynelin.start.server.statistics.domain.StatisticsResponse;
import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.db.PostgresService;
import ru.vallera.pos.catalog.VikiCatalogService;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.scales.Scales;
import ru.vallera.pos.settings.ServerSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.loyal.StartLoyalService;
import ru.vallera.viki.dependencies.ApplicationContextProvider;
import ru.vallera.viki.user.VikiUserService;

/**
 * The register sends its statistics report to the statistics server stand-in and hands the
 * server's answer (the newest release) to its consumer.
 */
class StatisticsServerBridgeImplTest {

    @Test
    void sendsStatistics() throws Exception {
        UpdateServerStandIn server = new UpdateServerStandIn(0);
        GenericApplicationContext context = new GenericApplicationContext();
        try {
            server.release("start", "start", "9.9.9", "Новая версия");
            ServerSettings settings = SettingsManager.getSettings(ServerSettings.class);
            settings.getConfig().setProperty("statisticsHost", "http://127.0.0.1");
            settings.getConfig().setProperty("statisticsPort", server.getPort());
            // The context holds only ApplicationContextProvider and a PostgresService mock; it is
            // refreshed before the bridge is created and closed in finally.
            context.registerBean(ApplicationContextProvider.class);
            context.registerBean(PostgresService.class, () -> mock(PostgresService.class));
            context.refresh();

            StatisticsServerBridgeImpl bridge = new StatisticsServerBridgeImpl(mock(FiscalPrinter.class), mock(VikiCatalogService.class),
                    mock(VikiUserService.class), mock(Scales.class), mock(StartLoyalService.class), mock(CommandLine.class), null);
            bridge.start();
            CompletableFuture<StatisticsResponse> answer = new CompletableFuture<>();
            // answer::complete turns the callback into the future waited on below; it is set
            // before anything is sent.
            bridge.setResponseConsumer(answer::complete);
            bridge.sendStatistics();

            assertEquals("9.9.9", answer.get(10, TimeUnit.SECONDS).getVersion());
            assertEquals(1, server.getStatistics().size());
            // path gives a missing node instead of null when data is absent, so this check fails
            // by assertion rather than by an exception; the report's data must include freeSpace.
            assertTrue(server.getStatistics().get(0).path("data").has("freeSpace"));
        } finally {
            context.close();
            server.stop();
        }
    }
}
