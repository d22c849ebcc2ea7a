/*
 * Flashes the module's BIOS when discovery left the module in diagnostic mode. It downloads a
 * flashing tool and the BIOS image from the factory server, writes them through the port found
 * earlier, and then deletes the downloaded files.
 */
package ru.vallera.viki.touch.scenarios.loader.first.factory.steps;

import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.viki.factory.FactoryModule;
import ru.vallera.viki.touch.scenarios.loader.first.factory.FactoryStepException;
import ru.cynelin.utils.concurrent.ThreadUtils;

public class FMFirmwareLoadingStep extends AbstractStep {

    private static final Logger log = LoggerFactory.getLogger(FMFirmwareLoadingStep.class);

    public FMFirmwareLoadingStep(String name) {
        super(name);
    }

    @Override
    public boolean isAvailable(StepResult previousStepResult) {
        // Runs only when discovery set the diagnostic flag, which also means the FM15 port is set
        // and no plugin was started.
        return DeviceInfo.getInfo().hasPrinter()
                && previousStepResult.getFM15().isDiagnostic();
    }

    @Override
    public StepResult subAction(StepResult result) {
        // Скачать KSL и BIOS с заводского сервера и прошить ФМ, затем удалить временные файлы
        try {
            log.info("Downloading KSL");
            Path pathToKSL = result.getFactoryConfiguration().downloadKSLFile();
            log.info("Downloading BIOS");
            // The BIOS image is chosen by the product barcode. The tool is downloaded first, so if
            // that download fails the step stops before the image is requested.
            Path pathToBIOS = result.getFactoryConfiguration().downloadBiosFile(result.getProduct().getBarcode());
            log.info("Flashing BIOS");
            FactoryModule.flashBIOS(pathToKSL, pathToBIOS, result.getFM15().getPort());
            // Waits five seconds after flashing, before cleanup and before the next step starts
            // polling the port.
            ThreadUtils.sleep(5000L);
            try {
                Files.deleteIfExists(pathToKSL);
                Files.deleteIfExists(pathToBIOS);
                // The parent is the shared download catalog, and deleting it succeeds only when
                // nothing else is left in it. Cleanup errors are swallowed, so a successful flash
                // is not reported as a failure.
                Files.deleteIfExists(pathToBIOS.getParent());
            } catch (Exception ignored) {
            }
            return result;
        } catch (Exception e) {
            // Download and flash failures surface as FactoryStepException, with the original
            // exception as the cause.
            throw new FactoryStepException(e.getMessage(), e);
        }
    }

    @Override
    public StepResult mergeResult(StepResult previousStepResult, StepResult stepResult) {
        // This step adds nothing to merge, so the previous result is passed on unchanged.
        return previousStepResult;
    }
}
