package ru.cynelin.standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import ru.cynelin.semver.Version;

/**
 * Stands in for the update server and the statistics server on 127.0.0.1 (config/viki_server.properties
 * host=http://127.0.0.1, port=8095, statisticsHost=http://127.0.0.1, statisticsPort=8095):
 * GET check/&lt;project&gt;/&lt;product&gt;/&lt;version&gt; offers the release published with
 * {@link #release} when it is newer (status 0; a request without the register's uuid header gets
 * status 401, an unknown product status 404), GET changelog/&lt;project&gt;/&lt;product&gt;[/&lt;version&gt;]
 * lists the published releases, POST statistics keeps the report and answers the newest release.
 */
public class UpdateServerStandIn extends JsonStandIn {

    private final Map<String, ObjectNode> releases = new ConcurrentHashMap<>();
    private final List<JsonNode> statistics = Collections.synchronizedList(new ArrayList<>());

    public UpdateServerStandIn(int port) throws IOException {
        super(port);
    }

    /** Publishes a release of project/product with its notification text. */
    public void release(String project, String product, String version, String text) {
        releases.put(project + "/" + product, object().put("version", version).put("notificationText", text));
    }

    /** The statistics reports received, in order. */
    public List<JsonNode> getStatistics() {
        return statistics;
    }

    @Override
    protected Answer answer(String httpMethod, String path, JsonNode body, HttpExchange exchange) {
        String[] parts = path.substring(1).split("/");
        switch (parts[0]) {
            case "check": {
                if (exchange.getRequestHeaders().getFirst("uuid") == null) {
                    return new Answer(200, object().put("status", 401));
                }
                ObjectNode release = parts.length >= 3 ? releases.get(parts[1] + "/" + parts[2]) : null;
                if (release == null) {
                    return new Answer(200, object().put("status", 404));
                }
                ObjectNode answer = object().put("status", 0);
                if (parts.length < 4 || Version.of(release.get("version").asText()).compareTo(Version.of(parts[3])) > 0) {
                    answer.set("data", release);
                }
                return new Answer(200, answer);
            }
            case "changelog": {
                ObjectNode answer = object().put("status", 0);
                ObjectNode release = parts.length >= 3 ? releases.get(parts[1] + "/" + parts[2]) : null;
                if (release != null) {
                    ObjectNode item = answer.putArray("data").addObject().put("version", release.get("version").asText());
                    item.putArray("info").addObject().put("header", "Новое в версии")
                            .putArray("content").add(release.get("notificationText").asText());
                }
                return new Answer(200, answer);
            }
            case "statistics": {
                statistics.add(body);
                return new Answer(200, releases.values().stream().findFirst().<JsonNode>map(ObjectNode::deepCopy).orElse(object()));
            }
            default:
                return new Answer(404, object().put("message", "Unknown method " + path));
        }
    }
}
