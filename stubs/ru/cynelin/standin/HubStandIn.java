package ru.cynelin.standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

/**
 * Stands in for the cloud hub (the cabinet's "viki/v1" API) on 127.0.0.1: handshake, register
 * (any pin binds the register to the owner {@link #OWNER}), who_am_i, unregister, poll (hands out
 * the queued tasks once and keeps the task results sent back), the document, counters and cash
 * info reports (kept), the marking code lookups edo_cis_info (each code known to the hub, nothing
 * packed inside) and edo_disaggregation. A register that is not bound gets NEED_REGISTERED on poll and reports;
 * a method named in {@link #failNext} gets REQUEST_FAILURE once.
 * Start: java -cp ... ru.cynelin.standin.StandIns (port 8090).
 */
public class HubStandIn extends JsonStandIn {

    public static final String OWNER = "owner@standin.local";

    private final ConcurrentLinkedQueue<JsonNode> tasks = new ConcurrentLinkedQueue<>();
    private final List<JsonNode> taskResults = Collections.synchronizedList(new ArrayList<>());
    private final List<JsonNode> documents = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> failing = ConcurrentHashMap.newKeySet();
    private volatile boolean registered;

    public HubStandIn(int port) throws IOException {
        super(port);
    }

    /**
     * Queues a task (taskId, type, data) for the next poll.
     */
    public void addTask(long taskId, String type, JsonNode data) {
        ObjectNode task = object().put("taskId", taskId).put("type", type);
        task.set("data", data);
        tasks.add(task);
    }

    /**
     * The next request of the method (e.g. purchase_document_report) is answered REQUEST_FAILURE.
     */
    public void failNext(String method) {
        failing.add(method);
    }

    public List<JsonNode> getTaskResults() {
        return taskResults;
    }

    /**
     * The report requests received (method name and data), in order.
     */
    public List<JsonNode> getDocuments() {
        return documents;
    }

    @Override
    protected Answer answer(String httpMethod, String path, JsonNode body, HttpExchange exchange) {
        // path: /viki/v1/<method>/v<version>
        String[] parts = path.split("/");
        String method = parts.length >= 2 ? parts[parts.length - 2] : "";
        JsonNode data = body.path("data");
        switch (method) {
            case "handshake":
                return ok(null);
            case "register":
                registered = true;
                return ok(object().put("owner", OWNER));
            case "who_am_i":
                return ok(registered ? object().put("owner", OWNER) : object());
            case "unregister":
                registered = false;
                return ok(null);
            default:
                break;
        }
        if (!registered) {
            return result("NEED_REGISTERED", "Касса не зарегистрирована");
        }
        if (failing.remove(method)) {
            return result("REQUEST_FAILURE", "Сбой обработки " + method);
        }
        if ("poll".equals(method)) {
            data.path("taskResults").forEach(taskResults::add);
            List<JsonNode> out = new ArrayList<>();
            for (JsonNode t; (t = tasks.poll()) != null; ) {
                out.add(t);
            }
            ObjectNode result = object();
            result.putArray("tasks").addAll(out);
            return ok(result);
        }
        if ("edo_cis_info".equals(method) || "edo_disaggregation".equals(method)) {
            ArrayNode out = object().arrayNode();
            data.path("ids").forEach(id -> out.add("edo_cis_info".equals(method)
                    ? object().put("cis", id.asText())
                    : object().put("id", id.asText()).set("result", object().arrayNode())));
            return ok("edo_cis_info".equals(method) ? out : object().set("data", out));
        }
        if (method.endsWith("_report") || "upload_product".equals(method)) {
            documents.add(object().put("method", method).set("data", data));
            return ok(null);
        }
        return result("REQUEST_FAILURE", "Unknown method " + method);
    }

    private static Answer ok(JsonNode data) {
        ObjectNode answer = object().put("result", "OK");
        if (data != null) {
            answer.set("data", data);
        }
        return new Answer(200, answer);
    }

    private static Answer result(String result, String message) {
        return new Answer(200, object().put("result", result).put("message", message));
    }
}
