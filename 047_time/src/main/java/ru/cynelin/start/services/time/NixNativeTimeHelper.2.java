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

    /**
     * В файле находятся строка с количеством дней с 1 января 1900 и количеством секунд с начала дня
     * из ответа ntp-сервра, время в UTC
     */
    @Override
    public ZonedDateTime getLastSyncedTime() {
        if (!Files.exists(NTP_LOG)) {
            return null;
        }

        // The last line is empty when the log is missing, empty or unreadable. Parsing then fails
        // and is only logged.
        String lastLogEntry = getLastString(NTP_LOG.toAbsolutePath().toString());
        try {
            // Fields are separated by single spaces. Doubled spaces leave empty fields, which fail
            // parsing and yield null.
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
     * The NTP day count starts at 1900-01-01 UTC, and the fractional seconds are cut to
     * milliseconds. For example, days=1 and seconds=3600.5 give 1900-01-02T01:00:00.500Z, shown in
     * the JVM default zone.
     */
    private static ZonedDateTime convertNTPAnswerToDateTime(int days, double seconds) {
        return LocalDate.of(1900, Month.JANUARY, 1).atStartOfDay(ZoneOffset.UTC).plusDays(days)
                .plus((long) (seconds * 1000), ChronoUnit.MILLIS)
                .withZoneSameInstant(ZoneId.systemDefault());
    }

    /**
     * Returns the last line read from the whole file, or "" if the file is missing, empty or
     * unreadable.
     */
    private String getLastString(String file) {
        File ntpLog = new File(file);
        if (!ntpLog.exists()) {
            return "";
        }
        String result = "";
        try {
            try (FileInputStream fstream = new FileInputStream(ntpLog);
                 BufferedReader br = new BufferedReader(new InputStreamReader(new DataInputStream(fstream)))) {
                String srcLine;
                while ((srcLine = br.readLine()) != null) {
                    result = srcLine;
                }
            }
        } catch (Exception ex) {
            log.error("Error during reading file " + file + ": {}", ex.getMessage());
        }
        return result;
    }

    @Override
    public boolean forceTimeSync(long timeout) {
        try {
            // The old log is removed first, so a stale entry cannot pass as the result of this
            // sync. A failed delete is only logged.
            Files.deleteIfExists(NTP_LOG);
        } catch (IOException ex) {
            log.error("Unable to delete {}", NTP_LOG);
        }

        try {
            // True only means the command did not throw. Its output is not checked.
            commandLine.execCommand("cash timesync", timeout);
            return true;
        } catch (Exception ex) {
            log.error("Unable force time sync");
            return false;
        }
    }

    @Override
    public void setTimeZone(ZoneId timeZone) {
        // Таймзоны серии GMT берутся из каталога Etc/
        String timeZoneID = convertTimeZone(timeZone.getId());
        if (timeZoneID.startsWith("GMT")) {
            timeZoneID = "Etc/" + timeZoneID;
        }
        // The -f flag replaces an existing /etc/localtime link.
        execCommand("ln -sf /usr/local/share/zoneinfo/" + timeZoneID + " /etc/localtime");
    }

    /**
     * Приводит таймзоны вида GMT+03 или GMT+03:00 к виду GMT+3
     *
     * @param timeZone Таймзона
     * @return Таймзона в нужном виде
     */
    static String convertTimeZone(String timeZone) {
        // Examples: "GMT+03" and "gmt+03:00" become "GMT+3". Minutes are dropped, so "GMT+05:30"
        // becomes "GMT+5". Null and other ids are returned unchanged.
        if (timeZone != null && timeZone.toUpperCase().matches("GMT[+-]\\d\\d?([:]\\d?\\d?)?")) {
            try {
                int colonIndex = timeZone.indexOf(':');
                if (colonIndex < 0) {
                    // Для случаев GMT+H и GMT-H таймзона представляет собой часы, а не час и минуты, поэтому строка должна заканчиваться
                    // на последнем символе в строке
                    colonIndex = timeZone.length();
                }
                // Index 4 skips "GMT" and the sign, and the sign is kept from the prefix. parseInt
                // turns "03" into 3.
                int zone = Integer.parseInt(timeZone.substring(4, colonIndex));
                return timeZone.substring(0, 4).toUpperCase() + zone;
            } catch (NumberFormatException nfe) {
                log.error("ERROR convertTimeZone for " + timeZone);
                return timeZone;
            }
        }
        return timeZone;
    }

    @Override
    public void setSystemDateTime(LocalDateTime dateTimeInUTC) {
        String newDateTimeString = dateTimeInUTC.format(Pattern.YYYYMMDD_HHmmss_dots_dash_colons.formatter());

        // The -u flag makes date read the value as UTC. hwclock then copies the new system time to
        // the hardware clock in UTC, so the order matters.
        execCommand("date -u -s " + newDateTimeString);
        execCommand(" hwclock --systohc -u");
        log.info("Set system and bios time to {}", newDateTimeString);
    }

    @Override
    public boolean isManualConfigurable() {
        return true;
    }

    private void execCommand(String command) {
        List<String> result = new ArrayList<>();
        if (StringUtils.isNotBlank(command)) {
            log.info("Executing command: " + command);
            try {
                // Every command gets a fixed 1000 ms timeout. Failures are only logged and never
                // reach the caller.
                result = commandLine.execCommand(command, 1000);
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
            }
            log.info("Command response: " + result);
        }
    }
}
