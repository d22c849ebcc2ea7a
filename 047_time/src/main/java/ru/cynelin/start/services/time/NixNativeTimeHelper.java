/*
 * Controls the clock of a Unix-like host through shell commands and an NTP log file. forceTimeSync
 * deletes the log and then runs the sync command. getLastSyncedTime reads the last line of that
 * log as days and seconds counted from 1900-01-01 UTC. Setting the zone or the clock runs shell
 * commands through the shared CommandLine with a 1000 ms timeout. Failures are logged and never
 * thrown.
 */
package ru.cynelin.start.services.time;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.utils.formatters.Pattern;

public class NixNativeTimeHelper implements NativeTimeHelper {
    private static final Logger log = LoggerFactory.getLogger(NixNativeTimeHelper.class);
    private static final Path NTP_LOG = Paths.get("/", "mnt", "data", "tce", "ntp.log");
    private final CommandLine commandLine;

    public NixNativeTimeHelper(CommandLine commandLine) {
        this.commandLine = commandLine;
    }

    @Override
    public ZonedDateTime getLastSyncedTime() {
        if (!Files.exists(NTP_LOG)) {
            return null;
        }
        String lastLogEntry = getLastString(NTP_LOG.toAbsolutePath().toString());
        try {
            // A missing or empty log gives "" here, which splits into one field and so returns
            // null.
            String[] ntpResponse = lastLogEntry.split(" ");
            if (ntpResponse.length < 2 || ntpResponse[0] == null || ntpResponse[1] == null ||
                    "pool.ntp.org: Resolver internal error".equals(lastLogEntry)) {
                return null;
            }
            int days = Integer.parseInt(ntpResponse[0]);
            double seconds = Double.parseDouble(ntpResponse[1]);
            return convertNTPAnswerToDateTime(days, seconds);
        } catch (Exception ex) {
            log.error("Error during parsing NTP log ({}): [{}]", ex.getMessage(), lastLogEntry);
            return null;
        }
    }

    /**
     * Counts whole days and then milliseconds from midnight 1900-01-01 UTC, and converts the
     * result to the JVM default zone. The cast truncates below one millisecond. Example: days 1
     * and seconds 90.25 give 1900-01-02T00:01:30.250Z.
     */
    private static ZonedDateTime convertNTPAnswerToDateTime(int days, double seconds) {
        return LocalDate.of(1900, Month.JANUARY, 1)
                        .atStartOfDay(ZoneOffset.UTC)
                        .plusDays(days)
                        .plus((long) (seconds * 1000D), ChronoUnit.MILLIS)
                        .withZoneSameInstant(ZoneId.systemDefault());
    }

    /**
     * Reads the whole file and keeps only the last line, using the platform default charset. It
     * returns "" for a missing or empty file. If reading fails part way, it returns the last line
     * read before the failure.
     */
    private String getLastString(String file) {
        File ntpLog = new File(file);
        if (!ntpLog.exists()) {
            return "";
        }
        String result = "";
        try (FileInputStream fstream = new FileInputStream(ntpLog)) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new DataInputStream(fstream)))) {
                String srcLine;
                while ((srcLine = br.readLine()) != null) {
                    result = srcLine;
                }
            }
        } catch (Exception e) {
            log.error("Error during reading file " + file + ": {}", e.getMessage());
        }
        return result;
    }

    @Override
    public boolean forceTimeSync(final long timeout) {
        // A failed delete is only logged, and the sync still runs.
        try {
            Files.deleteIfExists(NTP_LOG);
        } catch (IOException e) {
            log.error("Unable to delete {}", NTP_LOG);
        }

        final String command = "cash timesync";
        // Success means only that the command did not throw; its output is not inspected.
        try {
            commandLine.execCommand(command, timeout);
            return true;
        } catch (Exception e) {
            log.error("Unable force time sync");
            return false;
        }
    }

    @Override
    public void setTimeZone(final ZoneId timeZone) {
        // Maps a GMT offset id to a zoneinfo name and points /etc/localtime at it. Example:
        // "GMT+05:30" becomes "GMT+5" and then "Etc/GMT+5". Named zones such as "Europe/Moscow"
        // pass through unchanged.
        String timeZoneID = convertTimeZone(timeZone.getId());
        if (timeZoneID.startsWith("GMT")) {
            timeZoneID = "Etc/" + timeZoneID;
        }
        execCommand("ln -sf /usr/local/share/zoneinfo/" + timeZoneID + " /etc/localtime");
    }

    /**
     * Приводит таймзону вида «GMT+05:30» к виду «GMT+5» (минуты отбрасываются).
     */
    static String convertTimeZone(String timeZone) {
        // The match ignores case, so "gmt-03" is accepted. The first four characters, which
        // include the sign, are upper-cased, and the digits up to the colon are parsed, giving
        // "GMT-3". Null and other ids are returned as they are.
        if (timeZone != null && timeZone.toUpperCase().matches("GMT[+-]\\d\\d?([:]\\d?\\d?)?")) {
            try {
                int colonIndex = timeZone.indexOf(':');
                if (colonIndex < 0) {
                    colonIndex = timeZone.length();
                }
                int zone = Integer.parseInt(timeZone.substring(4, colonIndex));
                return timeZone.substring(0, 4).toUpperCase() + zone;
            } catch (NumberFormatException nfe) {
                log.error("ERROR convertTimeZone for " + timeZone);
            }
        }
        return timeZone;
    }

    /**
     * Сетит время переданное в UTC
     */
    @Override
    public void setSystemDateTime(LocalDateTime dateTimeInUTC) {
        // The system clock is set in UTC first, because hwclock --systohc copies the system time
        // into the hardware clock and must run after it.
        String newDateTimeString = dateTimeInUTC.format(Pattern.YYYYMMDD_HHmmss_dots_dash_colons.formatter());
        execCommand("date -u -s " + newDateTimeString);
        execCommand(" hwclock --systohc -u");
        log.info("Set system and bios time to {}", newDateTimeString);
    }

    @Override
    public boolean isManualConfigurable() {
        return true;
    }

    /**
     * Blank commands are skipped. On an exception the result stays an empty list, so the response
     * log shows [].
     */
    private void execCommand(String command) {
        List<String> result = new ArrayList<>();
        if (StringUtils.isNotBlank(command)) {
            log.info("Executing command: " + command);
            try {
                result = commandLine.execCommand(command, 1000);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
            log.info("Command response: " + result);
        }
    }
}
