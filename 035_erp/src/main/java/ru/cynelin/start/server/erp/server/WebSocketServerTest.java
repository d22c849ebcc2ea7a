/*
 * Starts the server on port 8089 and echoes each received request back. The reply's destination is
 * the incoming request's UUID, and its sender is this installation's UUID. The mapper only sets
 * snake_case naming.
 */
package ru.cynelin.start.server.erp.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.settings.LicenseSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.cynelin.start.server.erp.domain.Request;

public class WebSocketServerTest {

    private static final Logger logger = LoggerFactory.getLogger(WebSocketServerTest.class);

    private static final ObjectMapper mapper = new ObjectMapper().setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE);
    private static WebSocketServer server;

    public static void main(String[] args) {
        server = new WebSocketServer(mapper, 8089, WebSocketServerTest::processMessage);
        server.start();
    }

    private static void processMessage(String message) {
        logger.debug("Got a message:\n{}", message);
        try {
            UUID uuid = SettingsManager.getSettings(LicenseSettings.class).getUUID();
            // The message is read as a raw Request. Any parse or send failure is rethrown
            // unchecked from the listener.
            Request<?> request = mapper.readValue(message, Request.class);
            server.sendMessage(mapper.writerWithDefaultPrettyPrinter().writeValueAsString(request.setDestination(request.getUUID()).setUuid(uuid)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
