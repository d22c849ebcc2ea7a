package ru.cynelin.standin;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.server.WebSocketServer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Stands in for the ERP (1C) on the register's WebSocket exchange (messages {uuid, destination,
 * data}, snake_case). It answers every task the register sends ("register", "accept_invoice",
 * "money_document_report", ...) with a SUCCESS task result, or ERROR for the task types named in
 * {@link #fail}, and keeps the tasks received. Either a client that connects to the register's own
 * server (LOCAL mode, {@link #connect}) or a server on 127.0.0.1 the register connects to (REMOTE
 * mode, {@link #listen}; StandIns starts it on 8099: erp.properties connectionType=REMOTE,
 * webSocketURL=ws://127.0.0.1:8099).
 */
public final class ErpStandIn {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final UUID uuid;
    private final List<JsonNode> tasks = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> failing = Collections.synchronizedSet(new HashSet<>());
    private Runnable stop;

    private ErpStandIn(UUID uuid) {
        this.uuid = uuid;
    }

    /** Connects to the register's WebSocket server (LOCAL mode) as the ERP with this UUID. */
    public static ErpStandIn connect(URI register, UUID erpUUID) throws InterruptedException {
        ErpStandIn erp = new ErpStandIn(erpUUID);
        WebSocketClient client = new WebSocketClient(register, Map.of("uuid", erpUUID.toString())) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String message) {
                erp.reply(message, this::send);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception e) {
            }
        };
        if (!client.connectBlocking()) {
            throw new IllegalStateException("Register's WebSocket server not reachable at " + register);
        }
        erp.stop = client::close;
        return erp;
    }

    /** Listens on 127.0.0.1:port for the register (REMOTE mode). */
    public static ErpStandIn listen(int port, UUID erpUUID) {
        ErpStandIn erp = new ErpStandIn(erpUUID);
        WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", port)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                erp.reply(message, conn::send);
            }

            @Override
            public void onError(WebSocket conn, Exception e) {
            }

            @Override
            public void onStart() {
            }
        };
        server.start();
        erp.stop = () -> {
            try {
                server.stop();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        };
        return erp;
    }

    /** Tasks of this type get an ERROR result from now on. */
    public void fail(String taskType) {
        failing.add(taskType);
    }

    /** The tasks received (task_id, type, data), in order. */
    public List<JsonNode> getTasks() {
        return tasks;
    }

    public void stop() {
        stop.run();
    }

    private void reply(String message, Consumer<String> send) {
        try {
            JsonNode request = JSON.readTree(message);
            JsonNode received = request.path("data").path("tasks");
            if (!received.isArray()) {
                return;
            }
            ObjectNode answer = JSON.createObjectNode().put("uuid", uuid.toString());
            answer.set("destination", request.get("uuid"));
            ArrayNode results = answer.putObject("data").putArray("task_results");
            for (JsonNode task : received) {
                tasks.add(task);
                boolean fails = failing.contains(task.path("type").asText());
                ObjectNode result = results.addObject()
                        .put("task_id", task.path("task_id").asLong())
                        .put("result", fails ? "ERROR" : "SUCCESS");
                if (fails) {
                    result.put("message", "Отклонено учетной системой");
                }
            }
            send.accept(JSON.writeValueAsString(answer));
        } catch (Exception e) {
            // a message the stand-in does not read is left unanswered
        }
    }
}
