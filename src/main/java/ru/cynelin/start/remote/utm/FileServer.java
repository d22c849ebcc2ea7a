/*
 * Runs a small HTTP server on the loopback address that answers a request path with the matching
 * regular file under one folder. The constructor fixes the folder as an absolute, normalized path.
 * start creates and starts the server, and stop shuts it down at once, but only if start
 * succeeded.
 */
package ru.cynelin.start.remote.utm;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves the files of one folder over HTTP on 127.0.0.1 (GET /name), for the update server
 * replacement of the test mode (update and UTM distributions).
 */
public class FileServer {

    private static final Logger log = LoggerFactory.getLogger(FileServer.class);

    private final int port;
    private final Path folder;
    private HttpServer server;

    public FileServer(int port, String folder) {
        this.port = port;
        this.folder = Paths.get(folder).toAbsolutePath().normalize();
    }

    public void start() {
        try {
            // A backlog of 0 lets the system pick its default queue length.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", this::handle);
            server.start();
        } catch (IOException e) {
            // A failure is only logged, so server stays null and stop does nothing.
            log.error("Unable to start the file server on port {}", port, e);
        }
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Dropping the leading slash makes the path relative, so "/a.zip" resolves to
        // folder/a.zip, and normalize collapses any "..".
        Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        // A path that normalizes outside the folder, such as "/../x", or that is a missing file or
        // a directory, gets 404.
        if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
            // A length of -1 means no response body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // The file size is sent as the content length, and the body stream is closed after
        // copying, which ends the exchange.
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file, out);
        }
    }
}
