/*
 * Sends one-line text commands over TCP to a helper on local port 9517. startBrowser sends START
 * with a JSON-shaped object holding the browser path from test settings and the argument list, and
 * stopBrowser sends STOP. Each command opens a new connection that is closed right after the
 * write, and no reply is read.
 */
package ru.vallera.viki.gwt.launcher.browser.test;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.TestSettings;

/**
 * Коннектор к "remoto-bot", запущенному на локальном хосте
 */
class RemotoBotConnector {

    private static final String REMOTO_BOT_HOST = "localhost";
    private static final int REMOTO_BOT_PORT = 9517;

    private static final Logger log = LoggerFactory.getLogger(RemotoBotConnector.class);

    private TestSettings settings = SettingsManager.getSettings(TestSettings.class);

    RemotoBotConnector() {
    }

    void startBrowser(List<String> args) throws IOException {
        // Backslashes become forward slashes so a Windows path adds no escape sequences inside the
        // quoted value; arguments a and b give ["a","b"], while an empty list gives [""].
        String command = "START {\"path\": \"" + settings.getBrowserPath().replace("\\", "/") +
                "\",\"args\":" + args.stream().collect(Collectors.joining("\",\"", "[\"", "\"]")) + '}';
        log.debug("Command to start browser:\n{}", command);
        sendCommand(command);
    }

    void stopBrowser() throws IOException {
        sendCommand("STOP");
    }

    private void sendCommand(String command) throws IOException {
        try (Socket remote = new Socket(REMOTO_BOT_HOST, REMOTO_BOT_PORT)) {
            OutputStream out = remote.getOutputStream();
            out.write(command.getBytes());
            out.flush();
        }
    }
}
