/*
 * Runs the "cash egais" commands that manage the local UTM and reduces each one to a boolean. A
 * command counts as successful when CommandLine.execCommand returns without a
 * CommandLineException, and its output is ignored. Slow operations get longer timeouts. Start,
 * stop, install, uninstall and the token lookup are synchronized on the instance, so they never
 * overlap one another. getUtmToken is the only method that reads command output, using its first
 * line.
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

    private static final String STOP = "cash egais stop";                           // остановить УТМ
    private static final String START = "cash egais start";                         // запустить УТМ (процесс небыстрый, время ожидания 20 минут)
    private static final String STARTED = "cash egais started";                     // проверить, запущен ли УТМ
    private static final String INSTALL = "cash egais install";                     // установить УТМ (процесс небыстрый, время ожидания 5 минут)
    private static final String UNINSTALL = "cash egais uninstall";                 // удалить УТМ (процесс небыстрый, время ожидания 5 минут)
    private static final String INSTALLED = "cash egais installed";                 // проверить, установлен ли УТМ
    private static final String TOKEN_INSERTED = "cash egais token_inserted";       // проверить, что токен вставлен
    private static final String TOKEN_NAME = "cash egais token_name";               // возвращает  имя подключенного токена

    private final CommandLine commandLine;

    public UTMService(CommandLine commandLine) {
        this.commandLine = commandLine;
    }

    /**
     * The default timeout is 5000, in the same unit as the 20 * 60 * 1000L used for the 20-minute
     * start.
     */
    private boolean executeUtmCommand(String command, boolean testMode) {
        return executeUtmCommand(command, testMode, 5000);
    }

    private boolean executeUtmCommand(String command, boolean testMode, long timeout) {
        // On Windows a command is skipped and reported as false unless testMode is set. On any
        // other OS, testMode has no effect.
        if (SystemUtils.IS_OS_WINDOWS && !testMode) return false;
        try {
            commandLine.execCommand(command, timeout);
            return true;
        } catch (CommandLineException e) {
            log.error("Error on execute new UTM command '{}' with timeout {}. {}.message is {}", command, timeout, e.getClass().getSimpleName(), e.getMessage());
            return false;
        }
    }

    public boolean isLocalUTMInstalled(boolean testMode) {
        return executeUtmCommand(INSTALLED, testMode);
    }

    public boolean isTokenInstalled(boolean testMode) {
        return executeUtmCommand(TOKEN_INSERTED, testMode);
    }

    /**
     * The query methods are not synchronized, so they can run while a long start or install holds
     * the monitor.
     */
    public boolean isUTMStarted(boolean testMode) {
        return executeUtmCommand(STARTED, testMode);
    }

    public synchronized boolean startUTM(boolean testMode) {
        // The timeout is 20 * 60 * 1000 = 1,200,000.
        return executeUtmCommand(START, testMode, 20 * 60 * 1000L);
    }

    public synchronized void stopUTM(boolean testMode) {
        executeUtmCommand(STOP, testMode);
    }

    public synchronized boolean installUTM(Path path, boolean testMode) {
        // The path is appended in absolute form, so a relative path is resolved against the
        // working directory before it reaches the command.
        return executeUtmCommand(INSTALL + ' ' + path.toAbsolutePath(), testMode, 5 * 60 * 1000L);
    }

    public synchronized void uninstallUTM(boolean testMode) {
        executeUtmCommand(UNINSTALL, testMode, 5 * 60 * 1000L);
    }

    /**
     * This method skips the OS and testMode gate, so it runs on Windows too. Empty output and any
     * exception both give not_inserted.
     */
    public synchronized UtmToken getUtmToken() {
        try {
            return commandLine.execCommand(UTMService.TOKEN_NAME)
                    .stream()
                    .findFirst()
                    .map(UtmToken::getByName)
                    .orElse(UtmToken.not_inserted);
        } catch (Exception e) {
            log.error("Unable to get token name. {}.message is {}", e.getClass().getSimpleName(), e.getMessage());
            return UtmToken.not_inserted;
        }

    }
}
