/*
 * Controls the Windows service named ComProxy by running shell commands through the injected
 * CommandLine: wmic reads its state and install path, NET and sc start, stop and disable it, and
 * update replaces its files from a zip, keeping a backup to fall back on. getPorts is the call
 * that fills comProxyPath, serviceConfig, baudRate and the cached ports. update, doBackup and
 * doRestore resolve everything against comProxyPath, so getPorts must have found the service
 * first. The agent field is filled by a bundle-manager callback and may still be null when update
 * runs.
 */
package ru.cynelin.start.services.comproxy;

import java.io.File;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.utils.ZipUtils;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.start.configuration.SafeConfiguration;
import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.commandline.CommandLineException;
import ru.cynelin.start.services.mission_control.Constants;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.time.Timer;

class ComProxyWindowsHelper implements ComProxyHelper {
    private static final Logger log = LoggerFactory.getLogger(ComProxyWindowsHelper.class);

    /**
     * Keeps only the StartMode= and State= lines of wmic's key=value output, and getState splits
     * each one at the first '='. For example, "StartMode=Auto" and "State=Running" give AUTO and
     * RUNNING.
     */
    private static final String GET_ENABLED_COMMAND = "wmic service where (name=\"ComProxy\") get State,StartMode /value | findstr \"StartMode= State=\"";
    private static final String GET_PATH_COMMAND = "wmic service where (name=\"ComProxy\") get PathName /value | findstr PathName=";
    /**
     * Starts with the separator so that substringBetween in getPorts ends the folder before the
     * last backslash; for example, PathName=C:\CP\ComProxySrv.exe yields C:\CP.
     */
    private static final String COM_PROXY_SRV_EXE = File.separator + "ComProxySrv.exe";
    private static final String COM_PROXY_SRV_INI = "ComProxy.ini";
    private static final long TIMEOUT = Duration.ofMinutes(1).toMillis();

    private final CommandLine commandLine;
    /**
     * Set by the callback registered in the constructor, possibly later than construction; while
     * null, update skips stopping the agent.
     */
    private CynelinAgentService agent;
    /**
     * Returned by getBaudRate until getPorts reads virtual_baudrate from the ini.
     */
    private int baudRate = 57600;
    /**
     * Loaded once from ComProxy.ini; as long as it is null, each recomputation in getPorts repeats
     * the wmic path lookup.
     */
    @Nullable private SafeConfiguration serviceConfig;
    private ServiceHelper.ServicePorts comProxyPorts;
    private Path comProxyPath;

    ComProxyWindowsHelper(CommandLine commandLine) {
        this.commandLine = commandLine;
        VikiBundleManager.getBeanWhenAvailable(CynelinAgentService.class, service -> this.agent = service);
    }

    /**
     * Установка новой сборки ComProxy
     *
     * @param updateZipArchive путь к архиву с обновлением
     * @param messageListener  листенер сообщений о ходе обновления
     */
    @Override
    public void update(Path updateZipArchive, Consumer<String> messageListener) {
        // Останавливаем Дримкас Агент
        messageListener.accept("Остановка службы маршрутизации COM Proxy");
        // forceKill true makes the agent stop even when the debug flag is set.
        Optional.ofNullable(agent).ifPresent(cynelinAgent -> cynelinAgent.stopCynelinAgent(true));

        // Останавливаем службу ComProxy
        this.stop();

        // Делаем бэкап
        doBackup(messageListener);

        // Needs comProxyPath from an earlier getPorts call; the staging folder sits inside the
        // install folder.
        Path update = comProxyPath.resolve("update");
        FileUtils.deleteQuietly(update.toFile());
        // удаляем файлы обновления, если остались от неудачного обновления

        messageListener.accept("Распаковка обновления");
        // распаковываем архив с обновлением в папку update в папке COM Proxy

        ZipUtils.unZip(updateZipArchive, update, new String[]{"jre8.zip", "libs.zip"});
        messageListener.accept("Применение обновления");

        // Applies each top-level entry of the staging folder: a file is copied over its installed
        // counterpart, and a folder replaces the installed folder of the same name. A failed copy
        // is only printed and the loop goes on, so a partly applied update still reaches the start
        // check below.
        for (File file : update.toFile().listFiles()) {
            String fileName = file.getName();

            if (file.isFile()) {
                String destName = fileName;

                // The archive carries the jar and service exe under short names, which are matched
                // case-insensitively and renamed; for example, cp.JAR is installed as
                // ComProxy.jar.
                if (file.getName().equalsIgnoreCase("CP.jar")) {
                    destName = "ComProxy.jar";
                } else if (file.getName().equalsIgnoreCase("CPsrv.exe")) {
                    destName = "ComProxySrv.exe";
                }

                File dest = comProxyPath.resolve(destName).toFile();

                try {
                    FileUtils.copyFile(file, dest);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else {
                Path d = update.resolve(fileName);
                if (!Files.exists(d)) {
                    continue;
                }

                // The old folder is deleted first, so files dropped from the new build do not
                // linger beside the copied ones.
                FileUtils.deleteQuietly(comProxyPath.resolve(fileName).toFile());
                try {
                    FileUtils.copyDirectory(d.toFile(), comProxyPath.resolve(fileName).toFile());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        messageListener.accept("Применение обновления выполнено");
        // Удаляем папку с обновлением
        org.apache.commons.io.FileUtils.deleteQuietly(update.toFile());

        // Включаем и стартуем службу ComProxy
        messageListener.accept("Запуск службы маршрутизации COM Proxy");
        // Clearing comProxyPorts makes getPorts rebuild the ports on its next call, but
        // serviceConfig is kept, so the ini already loaded is reused rather than reread.
        comProxyInfoData.set(null);
        comProxyPorts = null;

        start();

        // проверка, что запустится служба COM Proxy, если не запустится. То делаем restore

        try {
            // Polls once a second for up to a minute. An early return on RUNNING still passes
            // through finally, so the closing message is sent on both paths.
            Timer timer = Timer.of(Duration.ofMinutes(1));
            while (timer.isNotExpired()) {
                if (getState().getServiceState() == ServiceState.RUNNING) {
                    return;
                }
                ThreadUtils.sleep(Duration.ofSeconds(1));
            }
            // After the timeout the backup is restored and the service is started once more,
            // without a further state check.
            if (timer.isExpired()) {
                log.warn("COM Proxy not started in {}. Try to restore", timer.getElapsedTimeAsString());
                doRestore(messageListener);
                messageListener.accept("Запуск службы маршрутизации COM Proxy");
                start();
            }
        } finally {
            messageListener.accept("Перезапуск программы");
        }
    }

    /**
     * Replaces the backup folder with copies of the jar, the service exe, jre and libs. A missing
     * item only logs a warning inside copyFile or copyFolder; only a failed folder delete or
     * create stops the backup.
     */
    private void doBackup(Consumer<String> messageListener) {
        messageListener.accept("Резервное копирование службы маршрутизации COM Proxy");
        Path backupFolder = comProxyPath.resolve("backup");

        try {
            FileUtils.deleteDirectory(backupFolder.toFile()); // удаляем папку с бэкапом
            Files.createDirectories(backupFolder); // создаем папку бэкапа

            copyFile(comProxyPath.resolve("ComProxy.jar"), backupFolder.resolve("ComProxy.jar"));
            copyFile(comProxyPath.resolve("ComProxySrv.exe"), backupFolder.resolve("ComProxySrv.exe"));
            copyFolder(comProxyPath.resolve("jre"), backupFolder.resolve("jre"));
            copyFolder(comProxyPath.resolve("libs"), backupFolder.resolve("libs"));
        } catch (IOException e) {
            log.error("Can't do backup. Exception is {}", e.getMessage());
        }
    }

    /**
     * Puts back the four items saved by doBackup. The installed ones are deleted first because
     * copyFile and copyFolder are called without REPLACE_EXISTING, and Files.copy refuses a target
     * that already exists.
     */
    private void doRestore(Consumer<String> messageListener) {
        messageListener.accept("Ошибка обновления. Восстановление службы маршрутизации COM Proxy");
        Path backupFolder = comProxyPath.resolve("backup");

        try {
            this.stop();

            Files.deleteIfExists(comProxyPath.resolve("ComProxy.jar"));
            Files.deleteIfExists(comProxyPath.resolve("ComProxySrv.exe"));
            FileUtils.deleteDirectory(comProxyPath.resolve("jre").toFile());
            FileUtils.deleteDirectory(comProxyPath.resolve("libs").toFile());

            copyFile(backupFolder.resolve("ComProxy.jar"), comProxyPath.resolve("ComProxy.jar"));
            copyFile(backupFolder.resolve("ComProxySrv.exe"), comProxyPath.resolve("ComProxySrv.exe"));
            copyFolder(backupFolder.resolve("jre"), comProxyPath.resolve("jre"));
            copyFolder(backupFolder.resolve("libs"), comProxyPath.resolve("libs"));
        } catch (IOException e) {
            log.error("Can't do restore. Exception is {}", e.getMessage());
        }
    }

    /**
     * Files.walk yields src before its contents and each directory before its entries, so
     * Files.copy creates each directory empty before files land in it. src itself maps to dest
     * because relativizing src against itself gives an empty path. A failure on one entry is
     * logged by copyFile and the walk goes on; this catch covers only opening the walk.
     */
    private void copyFolder(Path src, Path dest, CopyOption... options) {
        try (Stream<Path> stream = Files.walk(src)){
            stream.forEach(source -> copyFile(source, dest.resolve(src.relativize(source)), options));
        } catch (IOException e) {
            log.warn("Can't copyFolder {} to {}", src.toAbsolutePath().normalize(), dest.toAbsolutePath().normalize());
        }
    }

    /**
     * src.relativize(src) is an empty path, so the target is dest itself. Errors are logged and
     * swallowed, so callers cannot tell that a copy failed.
     */
    private static void copyFile(Path src, Path dest, CopyOption... options) {
        try {
            Files.copy(src, dest.resolve(src.relativize(src)), options);
        } catch (IOException ignored) {
            log.warn("Can't copyFile {} to {}", src.toAbsolutePath().normalize(), dest.toAbsolutePath().normalize());
        }
    }

    /**
     * Получение состояния службы COM Proxy
     */
    @Override
    public ServiceInfo getState() {
        ServiceInfo result = new ServiceInfo();
        try {
            List<String> strings = commandLine.execCommand(GET_ENABLED_COMMAND, TIMEOUT);
            result.setServiceStartMode(strings.stream()
                    .filter(s -> StringUtils.containsIgnoreCase(s, "StartMode="))
                    .map(s -> ServiceStartMode.ofString(StringUtils.substringAfter(s, "=")))
                    .findFirst()
                    .orElse(ServiceStartMode.UNKNOWN));

            // The State= filter does not match the StartMode= line, because "StartMode=" does not
            // contain that text. If there is no State line, as with empty output, the state is
            // NOT_INSTALLED.
            result.setServiceState(strings.stream()
                    .filter(s -> StringUtils.containsIgnoreCase(s, "State="))
                    .findFirst()
                    .map(s -> ServiceState.ofString(StringUtils.substringAfter(s, "=")))
                    .orElse(ServiceState.NOT_INSTALLED));
        } catch (CommandLineException e) {
            log.warn("Can't get state of ComProxy, use default STOPPED", e);
        }
        return result;
    }

    @Override
    public ServiceHelper.ServicePorts getPorts() {
        // The result is cached, including ServiceHelper.ServicePorts.empty when the path or ini is not found.
        // The path lookup runs only while serviceConfig is null.
        if (comProxyPorts == null) {
            if (serviceConfig == null) {
                try {
                    // The first PathName= line wins. If there is no such line, comProxyPath stays
                    // null and no config is loaded.
                    comProxyPath = commandLine.execCommand(GET_PATH_COMMAND, TIMEOUT).stream()
                            .filter(s -> StringUtils.containsIgnoreCase(s, "PathName="))
                            .map(s -> StringUtils.substringBetween(s, "=", COM_PROXY_SRV_EXE))
                            .map(Paths::get)
                            .findFirst()
                            .orElse(null);
                    log.info(Constants.COM_PROXY + " Path is " + comProxyPath);
                    serviceConfig = comProxyPath != null ? SafeConfiguration.loadProperties(comProxyPath.resolve(COM_PROXY_SRV_INI)) : null;
                } catch (CommandLineException e) {
                    log.warn("Can't get ports of ComProxy", e);
                }
            }

            comProxyPorts = ServiceHelper.ServicePorts.empty;

            if (serviceConfig != null) {
                // A missing virtual_baudrate falls back to 57600; a value that is not an integer
                // makes Integer.parseInt throw.
                baudRate = Integer.parseInt(StringUtils.defaultString(serviceConfig.getString("virtual_baudrate"), "57600"));

                // Old and new builds swap the roles of two ini keys. An old build takes its main
                // port from cash_virtual_port_out and lists virtual_port_out as unused; a new
                // build does the reverse. In both cases the map's virtual_port_out entry holds
                // whichever of the two is not the main port, and pos_port is passed as the
                // fallback for the main one.
                boolean isOldComProxy = getInfo().isOldVersion();
                HashMap<String, String> notUsedPorts = new HashMap<>();
                notUsedPorts.put("cash_virtual_port", serviceConfig.getString("cash_virtual_port"));
                notUsedPorts.put("virtual_port_out", serviceConfig.getString(isOldComProxy ? "virtual_port_out" : "cash_virtual_port_out"));
                notUsedPorts.put("virtual_port", serviceConfig.getString("virtual_port"));

                comProxyPorts = new ServiceHelper.ServicePorts(
                    serviceConfig.getString(isOldComProxy ? "cash_virtual_port_out" : "virtual_port_out", serviceConfig.getString("pos_port")),
                    serviceConfig.getString("physical_port"),
                    notUsedPorts
                );
            }
        }
        return comProxyPorts;
    }

    @Override
    public void start() {
        try {
            // NET START fails on a disabled service, so the start mode is switched to auto first.
            if (getState().getServiceStartMode() == ServiceStartMode.DISABLED) {
                commandLine.execCommand("sc config ComProxy start=auto", TIMEOUT);
            }
            commandLine.execCommand("NET START ComProxy", TIMEOUT);
        } catch (CommandLineException e) {
            log.warn("Can't start ComProxy", e);
        }
    }

    @Override
    public void stop() {
        try {
            // A stopped service returns at once; any other state, NOT_INSTALLED included, goes on
            // to NET STOP.
            if (getState().getServiceState() == ServiceState.STOPPED) {
                return;
            }
            commandLine.execCommand("NET STOP ComProxy", TIMEOUT);

            // The loop ends only when STOPPED is reported. Once the ten-minute timer has expired
            // it stays expired, so every later one-second pass issues TASKKILL again for
            // ComProxySrv.exe and its child processes.
            Timer startTime = Timer.of(Duration.ofMinutes(10));
            while (getState().getServiceState() != ServiceState.STOPPED) {
                ThreadUtils.sleep(Duration.ofSeconds(1));
                if (startTime.isExpired()) {
                    log.warn("ComProxy not stopped in 10 minutes. Current state is {}. Try to kill {}",
                            getState().toString(), "ComProxySrv.exe");
                    commandLine.execCommand("TASKKILL /im ComProxySrv.exe /t /f", TIMEOUT);
                }
            }
        } catch (CommandLineException e) {
            log.warn("Can't stop ComProxy", e);
        }
    }

    @Override
    public void disable() {
        try {
            // A single state snapshot drives both steps, and unlike stop() this method does not
            // wait for the service to reach STOPPED.
            ServiceInfo state = getState();
            if (state.getServiceStartMode() != ServiceStartMode.DISABLED) {
                commandLine.execCommand("sc config ComProxy start=disabled", TIMEOUT);
            }
            if (state.getServiceState() != ServiceState.STOPPED) {
                commandLine.execCommand("sc stop ComProxy", TIMEOUT);
            }
        } catch (CommandLineException e) {
            log.warn("Can't stop ComProxy", e);
        }
    }

    /**
     * Known only after getPorts has looked the service up; null before.
     */
    @Override
    public Path getServicePath() {
        return comProxyPath;
    }

    @Override
    public int getBaudRate() {
        return baudRate;
    }
}
