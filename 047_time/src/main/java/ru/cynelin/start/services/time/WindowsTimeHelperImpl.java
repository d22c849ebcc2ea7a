/*
 * Syncs and sets the clock on Windows through console commands. Zone setting and the last-sync
 * lookup keep the interface defaults. isManualConfigurable stays false, so TimeServiceImpl never
 * applies pending offsets or zones through this helper.
 */
package ru.cynelin.start.services.time;

import java.time.LocalDateTime;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.utils.formatters.Pattern;

public class WindowsTimeHelperImpl implements NativeTimeHelper {

    private static final Logger log = LoggerFactory.getLogger(NixNativeTimeHelper.class);
    private static final String WINDOWS_TIME_SERVICE = "w32tm";
    private static final String FORCE_SYNC_COMMAND = WINDOWS_TIME_SERVICE + " /resync /force";
    private static final String SUCCESS_RESULT = "Команда выполнена успешно";

    private final CommandLine commandLine;

    public WindowsTimeHelperImpl(CommandLine commandLine) {
        this.commandLine = commandLine;
    }

    @Override
    public boolean forceTimeSync(final long timeout) {
        try {
            // Success requires some output line to contain the success message, compared
            // case-insensitively. The command finishing without that line still returns false.
            return commandLine.execCommand(FORCE_SYNC_COMMAND, timeout).stream().anyMatch(s -> StringUtils.containsIgnoreCase(s, SUCCESS_RESULT));
        } catch (Exception e) {
            log.error("Error on sync time on micro", e);
            return false;
        }
    }

    @Override
    public void setSystemDateTime(LocalDateTime dateTime) {
        try {
            // The value is used as given, with no zone conversion. The date is sent as
            // day-month-year with dashes, and the time as a separate HH:mm:ss command. Either
            // failure is only logged.
            commandLine.execCommand("date " + Pattern.DDMMYYYY_dash.formatter().format(dateTime));
            commandLine.execCommand("time " + Pattern.HHmmss_colon.formatter().format(dateTime));
        } catch (Exception e) {
            log.error("Error on set date and time to {} on micro", dateTime, e);
        }
    }
}
