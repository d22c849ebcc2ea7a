/*
 * Runs on the class loader that VikiLoader prepared. It routes java.util.logging through SLF4J,
 * points logback at logback-debug.xml when that file exists, then hands control to
 * ScenarioLoader.load.
 */
package ru.vallera.viki.loader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.bridge.SLF4JBridgeHandler;

import ru.vallera.viki.core.ScenarioLoader;

public class VikiLoaderInner {

    public VikiLoaderInner() {
        registerLoggingForGwt();
        Path debugLogFile = Paths.get("logback-debug.xml");
        if (Files.exists(debugLogFile)) {
            System.setProperty("logback.configurationFile", debugLogFile.toString());
        }

        ScenarioLoader.load();
    }

    private void registerLoggingForGwt() {
        // Removing the root handlers first keeps records from being printed by java.util.logging
        // as well as by SLF4J.
        SLF4JBridgeHandler.removeHandlersForRootLogger();
        SLF4JBridgeHandler.install();
    }

    public static void main(String[] args) {
        new VikiLoaderInner();
    }
    
}
