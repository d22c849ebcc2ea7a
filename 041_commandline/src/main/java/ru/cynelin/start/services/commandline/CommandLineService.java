/*
 * Runs operating-system commands through CommandLineUtils and fills in defaults for any arguments
 * left out. The short overloads supply a 60000 ms timeout, a console consumer that drops lines, no
 * working folder and no extra environment. They then fall through to a CommandLineUtils entry
 * point together with completeResultCode.
 */
package ru.cynelin.start.services.commandline;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class CommandLineService implements CommandLine {

    /**
     * Exit code that counts as success; any other code makes a call throw CommandLineException,
     * unless this value equals CommandLine.IGNORE.
     */
    private final Integer completeResultCode;

    public CommandLineService() {
        this.completeResultCode = 0;
    }

    public CommandLineService(Integer completeResultCode) {
        this.completeResultCode = completeResultCode;
    }

    @Override
    public List<String> execCommand(String execCommand) throws CommandLineException {
        // The null selects the (String, Path, long) overload, because null cannot be a long, so
        // the command runs in the current folder with a one-minute limit.
        return execCommand(execCommand, null, 60000L);
    }

    @Override
    public List<String> execCommand(String execCommand, long timeOut) throws CommandLineException {
        // The empty consumer discards console lines; the returned list still holds every line.
        return execCommand(execCommand, timeOut, line -> {});
    }

    @Override
    public List<String> execCommand(String execCommand, long timeOut, Consumer<String> consoleConsumer) throws CommandLineException {
        return execCommand(execCommand, null, timeOut, consoleConsumer, null);
    }

    @Override
    public List<String> execCommand(String execCommand, Path execFolder, long timeout, Consumer<String> consoleConsumer, Map<String, String> environmentVariables) throws CommandLineException {
        return CommandLineUtils.execCommand(execCommand, execFolder, timeout, consoleConsumer, environmentVariables, CommandLineService.this.completeResultCode);
    }

    @Override
    public List<String> execCommand(String execCommand, Path execFolder, long timeout, Consumer<String> consoleConsumer, Map<String, String> environmentVariables, Predicate<Void> interrupt) throws CommandLineException {
        // The interrupt predicate is polled while the process lives; once it returns true the
        // process is destroyed, and a wrong exit code is then reported as CancellationException.
        return CommandLineUtils.execCommand(execCommand, execFolder, timeout, consoleConsumer, environmentVariables, CommandLineService.this.completeResultCode, interrupt);
    }

    @Override
    public List<String> execCommand(String execCommand, Path execFolder) throws CommandLineException {
        return execCommand(execCommand, execFolder, 60000L);
    }

    @Override
    public List<String> execCommand(String execCommand, Path execFolder, long timeOut) throws CommandLineException {
        return execCommand(execCommand, execFolder, timeOut, line -> {});
    }

    @Override
    public List<String> execCommand(String execCommand, Path execFolder, long timeOut, Consumer<String> console) throws CommandLineException {
        return CommandLineUtils.execCommand(execCommand, execFolder, timeOut, console, null, CommandLineService.this.completeResultCode);
    }

    @Override
    @Deprecated
    public List<String> execPowerShellCommand(String command, long timeOut) throws Exception {
        return CommandLineUtils.execPowerShellCommand(command, timeOut);
    }

}
