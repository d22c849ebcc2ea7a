/*
 * Reads the UI server and browser settings from browser.properties: the listening port and host,
 * an optional custom browser executable and its parameters. The class only reads and has no save
 * method, so values change only by editing the file, and load() must run before any getter.
 */
package ru.vallera.pos.settings;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.cynelin.start.configuration.SafeConfiguration;

@SuppressWarnings("unused")
public class BrowserSettings implements Settings<BrowserSettings> {

    private static final int DEFAULT_PORT = 8081;
    private final Path settingsPath = CONFIG_PATH.resolve("browser.properties");
    private SafeConfiguration settings;

    @Override
    public BrowserSettings load() {
        try {
            settings = SafeConfiguration.loadProperties(settingsPath);
            return this;
        } catch (Exception e) {
            throw new RuntimeException("Unable to load properties", e);
        }
    }

    public int getPort() {
        // An absent key gives 8081 and a positive value is used as is; zero or a negative value
        // falls through to choosing a free port.
        if (!settings.containsKey("port")) {
            return DEFAULT_PORT;
        } else {
            int port = settings.getInt("port");
            if (port > 0) {
                return port;
            }
        }

        // A non-positive port means: pick any free port
        try (ServerSocket socket = new ServerSocket(0)) {
            // Port 0 lets the operating system assign a free port. The socket is closed by
            // try-with-resources before its number is returned, and if opening fails, DEFAULT_PORT
            // is used.
            return socket.getLocalPort();
        } catch (IOException ignored) {
            return DEFAULT_PORT;
        }
    }

    /**
     * The address the UI server listens on (host); null when not set: all interfaces.
     */
    public String getHost() {
        return settings.getString("host");
    }

    public Path getBrowserPath() {
        return isCustomBrowser() ? Paths.get(settings.getString("browser_path")) : null;
    }

    public boolean isCustomBrowser() {
        return settings.containsKey("browser_path");
    }

    public List<String> getBrowserParams() {
        String s = settings.getString("browser_params");
        // Parameters are separated by ";"; a missing key yields null, not an empty list.
        return s != null ? Stream.of(s.split(";")).collect(Collectors.toList()) : null;
    }
}
