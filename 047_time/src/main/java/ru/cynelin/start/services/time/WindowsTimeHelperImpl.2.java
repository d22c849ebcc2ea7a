package ru.cynelin.start.services.time;

import java.time.LocalDateTime;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.utils.formatters.Pattern;

/**
 * isManualConfigurable is not overridden, so TimeServiceImpl skips updateDateSettings and always
 * asks to set the time.
 */
public class WindowsTimeHelperImpl implements NativeTimeHelper {

    private static final Logger log = LoggerFactory.getLogger(NixNativeTimeHelper.class);

    private static final String WINDOWS_TIME_SERVICE = "w32tm";
    private static final String FORCE_SYNC_COMMAND = WINDOWS_TIME_SERVICE + " /resync /force";
    /**
     * Output without this phrase, in any letter case, counts as a failed sync.
     */
    private static final String SUCCESS_RESULT = "Команда выполнена успешно";

    private final CommandLine commandLine;

    public WindowsTimeHelperImpl(CommandLine commandLine) {
        this.commandLine = commandLine;
    }

    @Override
    public boolean forceTimeSync(long timeout) {
        try {
            return commandLine.execCommand(FORCE_SYNC_COMMAND, timeout).stream().anyMatch(s -> StringUtils.containsIgnoreCase(s, SUCCESS_RESULT));
        } catch (Exception ex) {
            log.error("Error on sync time on micro", ex);
            return false;
        }
    }

    @Override
    public void setSystemDateTime(LocalDateTime dateTime) {
        try {
            // If the date command throws, the time command is skipped. Errors are only logged.
            commandLine.execCommand("date " + Pattern.DDMMYYYY_dash.formatter().format(dateTime));
            commandLine.execCommand("time " + Pattern.HHmmss_colon.formatter().format(dateTime));
        } catch (Exception ex) {
            log.error("Error on set date and time to {} on micro", dateTime, ex);
        }
    }
}
