/*
 * Answers commands from a map of canned output keyed by the exact command text, so no process
 * starts apart from one wmic query in start. start and initEgaisCommands fill the map. Each
 * execCommand looks up the command, throws CommandLineException with code 255 when no answer
 * exists, and otherwise runs the matching entry from events. These events can rewrite answers, so
 * later calls see a changed state. Overloads that take a folder, environment or interrupt ignore
 * them, and none calls the console consumer.
 */
package ru.cynelin.start.services.commandline;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Сервис выполнения команд, возвращающий заранее заданные ответы
 */
@SuppressWarnings({"SameParameterValue", "ConstantConditions", "MismatchedQueryAndUpdateOfCollection"})
public class RemoteCommandLineService implements CommandLine {

    private static final Logger log = LoggerFactory.getLogger(RemoteCommandLineService.class);

    // Maps command text to answers; a null value behaves like a missing key and makes the command
    // fail.
    public final Map<String, List<String>> cmd = new HashMap<>();
    // Side effects that run after a successful lookup, keyed by the command as passed, including
    // any {skipLog} prefix.
    public final Map<String, Runnable> events = new HashMap<>();

    // Returns the live map, so callers can add or replace answers.
    public Map<String, List<String>> getCmd() {
        return cmd;
    }

    /**
     * Заполнение заранее заданных ответов на команды
     */
    public void start() {
        cmd.put("wmic service where (name=\"ComProxy\") get state /value | findstr State=", Collections.singletonList("State=Running"));
        cmd.put("wmic service where (name=\"ComProxy\") get State,StartMode /value | findstr \"StartMode= State=\"", Arrays.asList("StartMode=Auto", "", "State=Running"));

        List<String> path;
        try {
            // This one query really runs; if it throws, including for a non-zero exit code, the
            // fixed service path below is stored instead.
            path = CommandLineUtils.execCommand("wmic service where (name=\"ComProxy\") get PathName /value | findstr PathName=",
                    null,
                    60000L,
                    l->{},
                    null,
                    0
            );
        } catch (CommandLineException e) {
            path = Collections.singletonList("PathName=C:\\ComProxy\\ComProxySrv.exe //RS//ComProxy");
        }
        cmd.put("wmic service where (name=\"ComProxy\") get PathName /value | findstr PathName=", path);
        cmd.put("bin/armhf/comproxy/comproxy status", Collections.singletonList("1"));
        cmd.put("bin/armhf/comproxy/comproxy ports", Arrays.asList("physical=/dev/ttyS1", "virtual=/dev/ttyS90", "pos=/dev/ttyS91"));
        cmd.put("bin/armhf/comproxy/comproxy start", Collections.emptyList());
        cmd.put("bin/armhf/comproxy/comproxy stop", Collections.emptyList());

        cmd.put("cash wifi check", Collections.singletonList("1"));
        cmd.put("cash wifi enabled", Collections.singletonList("1"));
        cmd.put("cash wifi enable", Collections.emptyList());
        cmd.put("cash wifi disable", Collections.emptyList());
        cmd.put("cash wifi scan", Collections.emptyList());
        cmd.put("cash wifi connect", Collections.emptyList());
        cmd.put("cash wifi disconnect", Collections.emptyList());
        cmd.put("cash wifi status", Collections.singletonList("0"));
        cmd.put("cash wifi info", Collections.emptyList());

        cmd.put("wmic path Win32_SerialPort get DeviceID,PNPDeviceID /format:csv", Collections.emptyList());
        cmd.put("wmic os get Caption,Version,OSArchitecture,TotalVisibleMemorySize /value | findstr /r /v \"^$\"", Arrays.asList(
                "Caption=Microsoft Windows 8.1 Enterprise",
                "OSArchitecture=64-разрядная",
                "TotalVisibleMemorySize=16743564",
                "Version=6.3.9600"
        ));
        cmd.put("wmic cpu get Name,NumberOfCores,NumberOfLogicalProcessors /value | findstr /r /v \"^$\"", Arrays.asList(
                "Name=Intel(R) Core(TM) i7-3770 CPU @ 3.40GHz",
                "NumberOfCores=4",
                "NumberOfLogicalProcessors=8"
        ));
        cmd.put("wmic csproduct get Vendor,Name /value | findstr /r /v \"^$\"", Arrays.asList("Name=System Product Name", "Vendor=System manufacturer"));

        log.debug(this.getClass().getName() + " Start");
    }

    /**
     * Инициализация команд для удаленной установки ЕГАИС
     *
     * @param remoteFiles - список файлов установки
     */
    public void initEgaisCommands(List<String> remoteFiles) {
        cmd.put("cash egais token_inserted", Collections.singletonList("1"));
        // Each install file gets an empty answer plus an event that makes cash egais installed
        // succeed with no output.
        remoteFiles.forEach(file -> {
            cmd.put("cash egais install " + file, Collections.emptyList());
            events.put("cash egais install " + file, () ->
                    cmd.put("cash egais installed", Collections.emptyList())
            );
        });
        cmd.put("cash egais uninstall", Collections.emptyList());
        // Storing null makes cash egais installed fail again: computeIfAbsent treats the null as
        // absent, the fallback returns null for a non-pg command, and execCommand throws with code
        // 255. Before any install the key is absent and the command fails the same way.
        events.put("cash egais uninstall", () ->
                cmd.put("cash egais installed", null)
        );
        cmd.put("cash egais started", Collections.singletonList("1"));
        cmd.put("cash egais start", Collections.singletonList("1"));
        // start and stop switch the answer for cash egais started between 1 and 0.
        events.put("cash egais start", () ->
                cmd.put("cash egais started", Collections.singletonList("1"))
        );
        cmd.put("cash egais stop", Collections.singletonList("1"));
        events.put("cash egais stop", () ->
                cmd.put("cash egais started", Collections.singletonList("0"))
        );
        cmd.put("cash egais token_name", Collections.singletonList("jacarta"));
    }

    private List<String> getValue(String key) {
        // Looks up the command without its {skipLog} prefix. An unknown command starting with
        // pg_dump, pg_ctl, pg_restore or psql gets an empty list, which is stored and reused. Any
        // other unknown command yields null, and nothing is stored.
        return cmd.computeIfAbsent(StringUtils.removeStart(key, "{skipLog}"), k -> {
            if (StringUtils.startsWithAny(k, "pg_dump", "pg_ctl", "pg_restore", "psql"))
                return Collections.emptyList();
            return null;
        });
    }

    @Override
    public List<String> execCommand(String command, Path execFolder) throws CommandLineException {
        List<String> result = getValue(command);
        log.debug("execCommand({}, {}) result: {}", command, execFolder, result);
        if (result == null)
            throw new CommandLineException("Process \"" + command + "\" has executed with error", 255);
        // The answer is fetched before the event runs, so this call returns the state from before
        // it; e.g. cash egais stop returns 1, and only then does cash egais started become 0.
        Optional.ofNullable(events.get(command)).ifPresent(Runnable::run);
        return result;
    }

    @Override
    public List<String> execCommand(String command, Path execFolder, long timeOut) throws CommandLineException {
        List<String> result = getValue(command);
        log.debug("execCommand({}, {}, {}) result: {}", command, execFolder, timeOut, result);
        if (result == null)
            throw new CommandLineException("Process \"" + command + "\" has executed with error", 255);
        Optional.ofNullable(events.get(command)).ifPresent(Runnable::run);
        return result;
    }

    @Override
    public List<String> execCommand(String command, Path execFolder, long timeOut, Consumer<String> console) throws CommandLineException {
        List<String> result = getValue(command);
        log.debug("execCommand({}, {}, {}, console) result: {}", command, execFolder, timeOut, result);
        if (result == null)
            throw new CommandLineException("Process \"" + command + "\" has executed with error", 255);
        Optional.ofNullable(events.get(command)).ifPresent(Runnable::run);
        return result;
    }


    @Override
    public List<String> execCommand(String execCommand) throws CommandLineException {
        return execCommand(execCommand, null);
    }

    @Override
    public List<String> execCommand(String execCommand, long timeOut) throws CommandLineException {
        return execCommand(execCommand, null, timeOut);
    }

    @Override
    public List<String> execCommand(String execCommand, long timeOut, Consumer<String> consoleConsumer) throws CommandLineException {
        return execCommand(execCommand, null, timeOut, consoleConsumer);
    }

    @Override
    public List<String> execCommand(String execCommand, Path execFolder, long timeout, Consumer<String> console, Map<String, String> environmentVariables) throws CommandLineException {
        // The folder is replaced by null and the environment is dropped; only the command text
        // decides the answer.
        return execCommand(execCommand, null, timeout, console);
    }

    @Override
    public List<String> execCommand(String execCommand, Path execFolder, long timeout, Consumer<String> consoleConsumer, Map<String, String> environmentVariables, Predicate<Void> interrupt) throws CommandLineException {
        // The interrupt predicate is never tested.
        return execCommand(execCommand, null, timeout, consoleConsumer);
    }

    @Override
    @Deprecated
    public List<String> execPowerShellCommand(String command, long timeOut) throws Exception {
        List<String> result;
        // Uses the same answer map and events as execCommand, but a missing answer raises a plain
        // Exception with no exit code.
        result = getValue(command);
        log.debug("execPowerShellCommand({}, {}) result: {}", command, timeOut, result);
        if (result == null)
            throw new Exception("Process \"" + command + "\" has executed with error");
        Optional.ofNullable(events.get(command)).ifPresent(Runnable::run);
        return result;
    }
}
