/*
 * Controls the UTM by running fixed shell commands and treats a command as successful when it
 * finishes without a CommandLineException; its output is ignored except when reading the token
 * name. Start, stop, install and token lookup are synchronized on the instance, so they never
 * overlap with each other, while the three status queries take no lock.
 */
package ru.cynelin.start.services.script;

import java.nio.file.Path;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.commandline.CommandLineException;
import ru.cynelin.start.services.script.utm.UtmToken;

public class UTMService {
    private static final Logger log = LoggerFactory.getLogger(UTMService.class);

    private static final String STOP = "cash egais stop";
    private static final String START = "cash egais start"; // with timeout
    private static final String STARTED = "cash egais started";
    private static final String INSTALL = "cash egais install"; // with timeout
    private static final String INSTALLED = "cash egais installed";
    private static final String TOKEN_INSERTED = "cash egais token_inserted";
    private static final String TOKEN_NAME = "cash egais token_name";

    private final CommandLine commandLine;

    public UTMService(CommandLine commandLine) {
        this.commandLine = commandLine;
    }

    /**
     * Status queries and stop use this default timeout of 5000, in whatever unit CommandLine
     * takes.
     */
    private boolean executeUtmCommand(String command, boolean testMode) {
        return executeUtmCommand(command, testMode, 5000);
    }

    /**
     * On Windows the command runs only in test mode; elsewhere testMode has no effect. A
     * CommandLineException is logged and returns false, while other runtime exceptions still
     * propagate.
     */
    private boolean executeUtmCommand(String command, boolean testMode, long timeout) {
        if (SystemUtils.IS_OS_WINDOWS && !testMode)
            return false;
        try {
            commandLine.execCommand(command, timeout);
            return true;
        } catch (CommandLineException e) {
            log.error("Error on execute new UTM command '{}' with timeout {}", command, timeout, e);
            return false;
        }
    }

    public boolean isLocalUTMInstalled(boolean testMode) {
        return executeUtmCommand(INSTALLED, testMode);
    }

    public boolean isTokenInstalled(boolean testMode) {
        return executeUtmCommand(TOKEN_INSERTED, testMode);
    }

    public boolean isUTMStarted(boolean testMode) {
        return executeUtmCommand(STARTED, testMode);
    }

    public synchronized boolean startUTM(boolean testMode) {
        return executeUtmCommand(START, testMode, 1_200_000);
    }

    public synchronized void stopUTM(boolean testMode) {
        executeUtmCommand(STOP, testMode);
    }

    public synchronized boolean installUTM(Path path, boolean testMode) {
        // The install command gets the absolute path appended after a single space, so a relative
        // path is resolved against the working directory first.
        return executeUtmCommand(INSTALL + " " + path.toAbsolutePath(), testMode, 300_000);
    }

    /**
     * Uses the timeout-less execCommand and skips the Windows check. Only the first output line is
     * mapped to a token; empty output or any exception yields not_inserted.
     */
    public synchronized UtmToken getUtmToken() {
        try {
            return commandLine.execCommand(TOKEN_NAME)
                    .stream()
                    .findFirst()
                    .map(UtmToken::getByName)
                    .orElse(UtmToken.not_inserted);
        } catch (Exception e) {
            log.error("Unable to get token name", e);
            return UtmToken.not_inserted;
        }
    }

}
