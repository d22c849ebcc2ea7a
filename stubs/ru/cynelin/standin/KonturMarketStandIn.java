package ru.cynelin.standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

/**
 * Stands in for the Kontur Market services ("kontur.api/v1") on 127.0.0.1: register (hands out a
 * token), unregister, poll/catalog (hands out the queued catalog tasks once and keeps the ids of
 * the completed ones) and purchases (kept). A request without basic authentication is answered
 * 401; while {@link #setUnavailable} is on, every request gets 503.
 * Start: java -cp ... ru.cynelin.standin.StandIns (port 8092).
 */
public class KonturMarketStandIn extends JsonStandIn {

    private final ConcurrentLinkedQueue<JsonNode> tasks = new ConcurrentLinkedQueue<>();
    private final List<Long> completed = Collections.synchronizedList(new ArrayList<>());
    private final List<JsonNode> purchases = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean unavailable;

    public KonturMarketStandIn(int port) throws IOException {
        super(port);
    }

    /**
     * Queues a catalog task (taskId, dataType, data) for the next poll.
     */
    public void addTask(long taskId, String dataType, JsonNode data) {
        ObjectNode task = object().put("taskId", taskId).put("dataType", dataType);
        task.set("data", data);
        tasks.add(task);
    }

    public List<Long> getCompleted() {
        return completed;
    }

    public List<JsonNode> getPurchases() {
        return purchases;
    }

    public void setUnavailable(boolean unavailable) {
        this.unavailable = unavailable;
    }

    @Override
    protected Answer answer(String httpMethod, String path, JsonNode body, HttpExchange exchange) {
        if (unavailable) {
            return new Answer(503, object().put("status", 503).put("message", "Service Unavailable"));
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return new Answer(401, object().put("status", 401).put("error", "Unauthorized"));
        }
        if (path.endsWith("/kontur.api/v1/register")) {
            return new Answer(200, object().put("token", UUID.randomUUID().toString()).put("catalogId", "standin-catalog"));
        }
        if (path.endsWith("/kontur.api/v1/unregister")) {
            return new Answer(200, object());
        }
        if (path.endsWith("/kontur.api/v1/poll/catalog")) {
            body.path("completed").forEach(id -> completed.add(id.asLong()));
            ObjectNode answer = object();
            List<JsonNode> out = new ArrayList<>();
            for (JsonNode t; (t = tasks.poll()) != null; ) {
                out.add(t);
            }
            answer.putArray("tasks").addAll(out);
            return new Answer(200, answer);
        }
        if (path.endsWith("/kontur.api/v1/purchases")) {
            body.path("purchases").forEach(purchases::add);
            return new Answer(200, object().put("status", 200));
        }
        return new Answer(404, object().put("status", 404).put("message", "Unknown path " + path));
    }
}
