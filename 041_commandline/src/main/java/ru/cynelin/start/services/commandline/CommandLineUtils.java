/*
 * Starts a process for a command line, collects its merged output line by line, and turns wrong
 * exit codes, timeouts and failures into CommandLineException. The caller submits a task to
 * EXECUTOR. That task starts the process, an interrupt watcher on INTERRUPT_EXECUTOR and a reader
 * on EXECUTOR, then waits for the exit and for the reader. The caller waits on the task within the
 * timeout and raises the error. A deprecated path runs powershell.exe and treats any
 * standard-error text as failure.
 */
package ru.cynelin.start.services.commandline;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.utils.time.StopTimer;

@SuppressWarnings({"WeakerAccess", "unused", "BusyWait", "SingleStatementInBlock"})
class CommandLineUtils {

    private static final Logger log = LoggerFactory.getLogger(CommandLineUtils.class);

    private static final Charset CP866 = Charset.forName("CP866");
    // execCommand decodes process output with this charset: CP866 on Windows consoles and UTF-8
    // elsewhere.
    private static final Charset CONSOLE_CHARSET = SystemUtils.IS_OS_WINDOWS ? CP866 : StandardCharsets.UTF_8;

    // Core size 1, at most 20 threads and a SynchronousQueue: each submit goes straight to a
    // thread and is rejected once 20 are busy. Each execCommand holds two threads, the task and
    // its reader, so about ten concurrent calls fill the pool.
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(1, 20, 30, TimeUnit.SECONDS, new SynchronousQueue<>());
    private static final ThreadPoolExecutor INTERRUPT_EXECUTOR = new ThreadPoolExecutor(1, 20, 30, TimeUnit.SECONDS, new SynchronousQueue<>());

    // Three alternatives: a run with no whitespace or quotes, a double-quoted span (group 1) or a
    // single-quoted span (group 2).
    private static final Pattern COMMAND_LINE_PATTERN = Pattern.compile("[^\\s\"']+|\"([^\"]*)\"|'([^']*)'");

    static List<String> execCommand(String command, Path execFolder, long timeout, Consumer<String> console, Map<String, String> environment, Integer completeResultCode) throws CommandLineException {
        // This predicate always returns false, so the process is never interrupted and a wrong
        // code is never reported as cancellation.
        return execCommand(command, execFolder, timeout, console, environment, completeResultCode, v -> false);
    }

    static List<String> execCommand(String command, Path execFolder, long timeout, Consumer<String> consoleConsumer, Map<String, String> environment, Integer completeResultCode, Predicate<Void> interrupt) throws CommandLineException {
        StopTimer timer = new StopTimer();

        // A leading {skipLog} marker silences both debug logs and is stripped before the command
        // runs; on Windows, cmd /C makes cmd interpret the line, including pipes.
        boolean skipLog = StringUtils.startsWith(command, "{skipLog}");
        String commandLine = (SystemUtils.IS_OS_WINDOWS ? "cmd /C " : "") + StringUtils.removeStart(command, "{skipLog}");
        if (!skipLog)
            log.debug("call execCommand({}){}", commandLine, execFolder != null ? " in " + execFolder : "");

        // The reader thread fills this list and the caller thread returns it, so it must be safe
        // for concurrent use.
        List<String> lines = new CopyOnWriteArrayList<>();
        int result = 0;
        try {
            // Written on the task thread and read on the caller thread after task.get returns.
            AtomicReference<String> error = new AtomicReference<>();
            Future<Integer> task = EXECUTOR.submit(() -> {
                StringBuilder readLine = new StringBuilder();
                ProcessBuilder execProcessBuilder = new ProcessBuilder(splitCommandLine(commandLine)).redirectErrorStream(true);
                if (execFolder != null) {
                    execProcessBuilder.directory(execFolder.toFile());
                }
                if (environment != null) {
                    execProcessBuilder.environment().putAll(environment);
                }
                Process execProcess = execProcessBuilder.start();

                initInterruptListener(execProcess, interrupt);

                Future<?> reader = EXECUTOR.submit(() -> {
                    try (BufferedReader execBr = new BufferedReader(new InputStreamReader(execProcess.getInputStream(), CONSOLE_CHARSET))) {
                        String line;
                        // Each line goes to the consumer, then to the returned list, then to the
                        // text used in the error message. An exception thrown by the consumer
                        // fails the reader, surfaces through reader.get and ends as
                        // CommandLineException.
                        while ((line = execBr.readLine()) != null) {
                            consoleConsumer.accept(line);
                            lines.add(line);
                            readLine.append(line).append('\n');
                        }
                    } catch (IOException exception) {
                        log.error(exception.getMessage(), exception);
                    }
                });
                int exitVal = execProcess.waitFor();
                // The output left in the pipe is read before the lines are returned; a child that keeps
                // the pipe open is not waited for longer than a second.
                try { reader.get(1, TimeUnit.SECONDS); } catch (TimeoutException ignored) { }
                // The output text is kept, trimmed, only when the exit code is wrong, for use in
                // the exception message.
                if (isWrongResultCode(completeResultCode, exitVal)) {
                    error.set(readLine.toString().trim());
                }
                if (execProcess.isAlive()) {
                    execProcess.destroy();
                }
                return exitVal;
            });
            // A timeout of 0 waits without limit; any other value is in milliseconds and covers
            // the start, the run and the reader's final second.
            result = timeout != 0L ? task.get(timeout, TimeUnit.MILLISECONDS) : task.get();

            // With the expected code the lines are returned. Otherwise a true interrupt predicate
            // gives CancellationException, and any other case gives CommandLineException with the
            // exit code and the output, e.g. expected 0 and exit 1 gives "... has executed with
            // code 1. Result: <output>".
            if (isWrongResultCode(completeResultCode, result)) {
                throw interrupt.test(null)
                        ? new CancellationException("Операция прервана")
                        : new CommandLineException("Process \"" + commandLine + "\" has executed with code " + result + ". Result: " + error.get(), result);
            }
        } catch (TimeoutException | ExecutionException e) {
            log.error("Error processing executable", e);
            throw new CommandLineException(e);
        } catch (CommandLineException | CancellationException e) {
            throw e;
        } catch (Exception e) {
            throw new CommandLineException(e);
        } finally {
            // Runs on every path; when task.get threw, result is still 0, so the logged code is 0.
            if (!skipLog)
                log.debug("execCommand exit code: {}, result:{}, duration: {}", result, logLines(lines), timer.getElapsedTimeAsString());
        }
        return lines;
    }

    private static void initInterruptListener(Process process, Predicate<Void> interrupt) {
        // Polls the predicate without pause while the process lives, and may call destroy
        // repeatedly until the process has gone.
        INTERRUPT_EXECUTOR.execute(() -> {
            while (process.isAlive()) {
                if (interrupt.test(null)) {
                    process.destroy();
                }
            }
        });
    }

    private static boolean isWrongResultCode(Integer completeResultCode, int result) {
        // CommandLine.IGNORE accepts every exit code; otherwise only an exact match is success,
        // e.g. expected 0 with exit 2 is wrong.
        return !Objects.equals(completeResultCode, CommandLine.IGNORE)
               && result != completeResultCode;
    }

    /**
     * Устаревший метод. Не использовать
     */
    @Deprecated
    static List<String> execPowerShellCommand(String command, long timeout) throws Exception {
        StopTimer timer = new StopTimer();

        log.debug("call execPowerShellCommand(powershell.exe {})", command);

        List<String> lines = new CopyOnWriteArrayList<>();
        try {
            Future<String> task = EXECUTOR.submit(() -> {
                // The whole command is one argument to powershell.exe, with no cmd prefix and no
                // splitting.
                Process execProcess = new ProcessBuilder("powershell.exe", command).start();

                String error;
                try (BufferedReader execBr = new BufferedReader(new InputStreamReader(execProcess.getInputStream(), CP866));
                     BufferedReader errBr = new BufferedReader(new InputStreamReader(execProcess.getErrorStream(), CP866))) {
                    // Standard error is read to its end before standard output; both are decoded
                    // as CP866 on every system.
                    error = errBr.lines().collect(Collectors.joining("\n"));
                    lines.addAll(execBr.lines().collect(Collectors.toList()));
                }
                if (execProcess.isAlive()) {
                    execProcess.destroy();
                }
                return error;
            });
            String error = timeout != 0L ? task.get(timeout, TimeUnit.MILLISECONDS) : task.get();
            // Any text on standard error counts as failure; the exit code is not checked.
            if (StringUtils.isNotEmpty(error)) {
                throw new Exception(error);
            }
        } catch (Exception e) {
            log.error("Error processing PowerShell command", e);
            throw e;
        } finally {
            log.debug("execPowerShellCommand, result:{}. duration: {}", logLines(lines), timer.getElapsedTimeAsString());
        }
        return lines;
    }

    private static String logLines(List<String> lines) {
        // More than one line prints as a bracketed block with one line per row; zero or one line
        // uses List.toString, e.g. [] or [ok].
        return CollectionUtils.size(lines) > 1 ? "[\n" + String.join("\n", lines) + "]" : lines.toString();
    }

    private static List<String> splitCommandLine(String commandLine) {
        List<String> result = new ArrayList<>();
        Matcher regexMatcher = COMMAND_LINE_PATTERN.matcher(commandLine);
        while (regexMatcher.find()) {
            // Double-quoted tokens keep their quotes and single-quoted tokens lose them, e.g. echo
            // "a b" 'c d' splits into echo, "a b" and c d.
            if (regexMatcher.group(1) != null) {
                result.add("\"" + regexMatcher.group(1) + "\"");
            } else if (regexMatcher.group(2) != null) {
                result.add(regexMatcher.group(2));
            } else {
                result.add(regexMatcher.group());
            }
        }
        return result;
    }

}
