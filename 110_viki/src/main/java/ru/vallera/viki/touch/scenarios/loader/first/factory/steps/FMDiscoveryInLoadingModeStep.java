/*
 * Looks for the fiscal module in firmware-loading mode on the printer's serial port. If it is
 * found there, the step flashes a diagnostic BIOS from files under restore/tmp_factory and waits
 * up to five seconds for the module to come up in diagnostic mode. When no port answers in
 * firmware mode, the result passes through unchanged. deleteTempFiles removes those temporary
 * files. mergeResult keeps the previous result.
 */
package ru.vallera.viki.touch.scenarios.loader.first.factory.steps;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.factory.DeviceState;
import ru.vallera.viki.factory.FactoryModule;
import ru.vallera.viki.factory.assembly.fm.FMCOMConnector;
import ru.vallera.viki.factory.assembly.fm.FMConnector;
import ru.vallera.viki.touch.scenarios.loader.first.factory.FactoryStepException;
import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.utils.DebugUtils;
import ru.cynelin.utils.time.Timer;

public class FMDiscoveryInLoadingModeStep extends AbstractStep {

    private static final Logger log = LoggerFactory.getLogger(FMDiscoveryInLoadingModeStep.class);

    public FMDiscoveryInLoadingModeStep() {
        super("Обнаружение ФМ в режиме прошивки");
    }

    @Override
    public boolean isAvailable(StepResult previousStepResult) {
        return DeviceInfo.getInfo().hasPrinter();
    }

    @Override
    public StepResult subAction(StepResult result) {
        String mostlyExpectedPort = result.getDeviceInfo().getPrinterSerialPort();
        // Develop mode replaces the configured port with a fixed one.
        if (DebugUtils.isDevelopMode()) {
            mostlyExpectedPort = "COM3";
        }
        // Only one candidate port is tried; null means it did not report FIRMWARE mode.
        String fm15Port = tryToFindFMInLoadingMode(Collections.singletonList(mostlyExpectedPort));
        if (fm15Port != null) {
            try {
                Path path = Paths.get("restore", "tmp_factory");
                Path kslPath = path.resolve("ksl.bin");
                Path diagPath = path.resolve("diag.bin");
                // Develop mode reads both files from a local test folder instead.
                if (DebugUtils.isDevelopMode()) {
                    Path basePath = Paths.get("D:", "test");
                    kslPath = basePath.resolve("ksl.exe");
                    diagPath = basePath.resolve("DiagFM15.bin");
                }
                flashDiagBIOS(kslPath, diagPath, fm15Port);
            }
            catch (Exception e) {
                // Any failure while flashing or waiting becomes a FactoryStepException with a
                // readable message.
                throw new FactoryStepException("Не удалось прошить диагностический BIOS", e);
            }
        }
        return result;
    }

    private void flashDiagBIOS(Path kslPath, Path diagPath, String fm15Port) throws Exception {
        // The ksl file's permissions are opened with chmod 777 before flashBIOS runs it.
        VikiBundleManager.getBean(CommandLine.class).execCommand("chmod 777 " + kslPath.toAbsolutePath().toString(), 1000L);
        FactoryModule.flashBIOS(kslPath, diagPath, fm15Port);
        // Checks every 500 ms for up to 5 s, about ten tries; when time runs out the loop simply
        // ends without an exception.
        Timer waitForFM = Timer.of(Duration.ofSeconds(5));
        while (waitForFM.isNotExpired()) {
            Thread.sleep(500);
            if (FactoryModule.findDiagnosticBiosFM(fm15Port)) {
                break;
            }
        }
    }

    /**
     * The files are deleted before the directory because Files.deleteIfExists cannot remove a
     * directory that still has entries; every failure is swallowed.
     */
    public static void deleteTempFiles() {
        Path path = Paths.get("restore", "tmp_factory");
        deleteFileSilent(path.resolve("ksl.bin"));
        deleteFileSilent(path.resolve("diag.bin"));
        deleteFileSilent(path);
    }

    private static void deleteFileSilent(Path tmp) {
        try {
            Files.deleteIfExists(tmp);
        }
        catch (Exception e) {
            // suppress
        }
    }

    /**
     * Each connector is closed by try-with-resources after its check. Errors are logged and the
     * next port is tried, and the first port in FIRMWARE state is returned.
     */
    private String tryToFindFMInLoadingMode(List<String> availablePorts) {
        for (String availablePort : availablePorts) {
            log.info("Find FM in loading mode on {} port", availablePort);
            try (FMConnector connector = new FMCOMConnector(availablePort)) {
                if (FactoryModule.checkDeviceMode(connector) == DeviceState.FIRMWARE) {
                    String fm15Port = availablePort;

                    return fm15Port;

                }
            }
            catch (Exception e) {
                log.error("Error on finding fm in loading mode", e);
            }
        }

        return null;
    }

    @Override
    public StepResult mergeResult(StepResult previousStepResult, StepResult stepResult) {
        return previousStepResult;
    }
}
