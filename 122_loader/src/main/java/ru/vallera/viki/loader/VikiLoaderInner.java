/*
 * Runs the startup steps that need the jars VikiLoader has added. In order, it applies NativeUtils
 * port rules, routes java.util.logging to SLF4J, copies device resources into the system root with
 * chmod applied, empties the debug log directory, and selects logback-debug.xml when present. It
 * then calls ScenarioLoader.load.
 */
package ru.vallera.viki.loader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.pos.start.StartDebugLogSaver;
import ru.vallera.pos.utils.NativeUtils;
import ru.vallera.utils.FilesUtils;
import ru.vallera.viki.core.ScenarioLoader;
import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.commandline.CommandLineException;
import ru.cynelin.start.services.commandline.CommandLineService;

public class VikiLoaderInner {

	private static final Logger log = LoggerFactory.getLogger(VikiLoaderInner.class);

	public VikiLoaderInner() {
		CommandLineService cmd = new CommandLineService(CommandLine.IGNORE);
		NativeUtils.getInstance().resolvePortsRules();
		registerLoggingForGwt();
		updateSystemFromResource(cmd);
		try {
			// A failure while cleaning is only logged, so startup goes on with the old files.
			if(Files.exists(StartDebugLogSaver.logsDirPath)) {
				FileUtils.cleanDirectory(StartDebugLogSaver.logsDirPath.toFile());
			}
		} catch (Exception e) {
			log.warn("Can't clean {}. Exception is {}", StartDebugLogSaver.logsDirPath.toAbsolutePath().normalize(), e.getMessage());
		}
		Path debugLogFile = Paths.get("logback-debug.xml");
		if(Files.exists(debugLogFile)) {
			// Set before ScenarioLoader.load, so the debug logback configuration is used whenever
			// that file sits in the working directory.
			System.setProperty("logback.configurationFile", debugLogFile.toString());
		}
		ScenarioLoader.load();
	}
	
    private void updateSystemFromResource(CommandLineService cmd) {
    	DeviceInfo deviceInfo = DeviceInfo.getInfo();
    	FilesUtils.processFolderFromResource(deviceInfo.getResourceRoot(), deviceInfo.getSystemRoot(), path -> {
    		try {
				// Each path given to the callback gets chmod 777 with a 5000 ms limit; a
				// CommandLineException is rethrown unchecked and aborts the constructor.
				cmd.execCommand("chmod 777 " + path.toAbsolutePath().normalize(), 5000L);
			} catch (CommandLineException e) {
				throw new RuntimeException(e);
			}
    	});
    }

	private void registerLoggingForGwt() {
		// The root handlers are removed first so that java.util.logging records are not also
		// printed by the default console handler.
		SLF4JBridgeHandler.removeHandlersForRootLogger();
		SLF4JBridgeHandler.install();
	}

	public static void main(String[] args) {
		new VikiLoaderInner();
	}

}
