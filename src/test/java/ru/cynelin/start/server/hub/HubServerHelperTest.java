/*
 * Drives one HubServerHelper through a whole session against a HubStandIn server on a local port.
 * The @BeforeAll step points the shared ServerSettings at that server. The single test then sends
 * register, poll, counters and unregister requests through requestWrapper in that order, and
 * checks both the parsed answers and what the server recorded. The order matters: the last poll is
 * expected to fail with HubResponseResult.NEED_REGISTERED, and the disconnect callback to have
 * fired, only after unregistering.
 */
package ru.cynelin.start.server.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import ru.cynelin.standin.HubStandIn;
import ru.cynelin.start.server.DefaultServerMapper;
import ru.cynelin.start.server.hub.domain.HubResponseResult;
import ru.cynelin.start.server.hub.domain.ProductMeta;
import ru.cynelin.start.server.hub.domain.counters.CountersRequest;
import ru.cynelin.start.server.hub.domain.counters.ShiftStatus;
import ru.cynelin.start.server.hub.domain.poll.PollRequest;
import ru.cynelin.start.server.hub.domain.register.RegisterRequest;
import ru.cynelin.start.server.hub.domain.unregister.UnregisterRequest;
import ru.cynelin.start.server.hub.task.Task;
import ru.cynelin.start.server.hub.task.TaskType;
import ru.vallera.pos.settings.ServerSettings;
import ru.vallera.pos.settings.SettingsManager;

/**
 * The register talks to the hub stand-in through HubServerHelper: handshake, register, poll of a
 * product task, a report, and the hub's NEED_REGISTERED answer after unregistering.
 */
class HubServerHelperTest {

    private static HubStandIn hub;

    @BeforeAll
    static void start() throws Exception {
        hub = new HubStandIn(0);
        ServerSettings settings = SettingsManager.getSettings(ServerSettings.class);
        settings.getConfig().setProperty("hubHost", "http://127.0.0.1");
        // The port is read back from the running server, so the 0 given to its constructor never
        // reaches the settings.
        settings.getConfig().setProperty("hubPort", hub.getPort());
        settings.getConfig().setProperty("hubPassword", "secret");
    }

    @AfterAll
    static void stop() {
        hub.stop();
    }

    @Test
    void registerPollReportAndUnregistered() throws Exception {
        UUID uuid = UUID.randomUUID();
        AtomicBoolean disconnected = new AtomicBoolean();
        // The first callback only flips disconnected, which the test expects to be set once the
        // hub answers NEED_REGISTERED; the second callback does nothing.
        HubServerHelper helper = new HubServerHelper(uuid, () -> disconnected.set(true), () -> { });

        assertEquals(HubStandIn.OWNER, helper.requestWrapper(new RegisterRequest(uuid, "model", "Model", "1234")).getData().getOwner());

        // Task id 7 is queued with an upsert_product payload; the poll below must return it as
        // TaskType.UPSERT_PRODUCT, with its data left as raw JSON until it is mapped to
        // ProductMeta.
        hub.addTask(7, "upsert_product", new ObjectMapper().readTree("{\"name\":\"Молоко\",\"item\":\"42\",\"price\":8900,\"barcodes\":[\"4600000000008\"]}"));
        List<Task> tasks = helper.requestWrapper(new PollRequest(uuid, Collections.emptyList())).getData().getTasks();
        assertEquals(1, tasks.size());
        assertEquals(TaskType.UPSERT_PRODUCT, tasks.get(0).getType());
        ProductMeta product = DefaultServerMapper.getInstance().createAnyData(tasks.get(0).getData(), ProductMeta.class);
        assertEquals("Молоко", product.getName());
        // The price 8900 from the JSON comes back as the long 8900, with no scaling.
        assertEquals(8900L, product.getPrice());

        helper.requestWrapper(new CountersRequest(uuid, 1000, 500, 1500, 0L, ShiftStatus.CLOSED));
        // Only the documents the hub recorded show that the report arrived; the first of them must
        // carry the method counters_report.
        assertEquals("counters_report", hub.getDocuments().get(0).get("method").asText());

        helper.requestWrapper(new UnregisterRequest(uuid));
        HubServerException e = assertThrows(HubServerException.class,
                () -> helper.requestWrapper(new PollRequest(uuid, Collections.emptyList())));
        assertEquals(HubResponseResult.NEED_REGISTERED, e.getResult());
        assertTrue(disconnected.get());
    }
}
