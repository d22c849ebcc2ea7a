/*
 * Starts the fiscal printer plugin on the freshly flashed module. It polls only the port recorded
 * by discovery until the plugin reports a device or ten seconds pass. It then starts the first
 * reported device and stores the plugin in the FM15 part of the result.
 */
package ru.vallera.viki.touch.scenarios.loader.first.factory.steps;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import ru.vallera.pos.PluginsLoader;
import ru.vallera.pos.fiscalprinter.FiscalPrinterPlugin;
import ru.vallera.pos.fiscalprinter.StartPrinterDevice;
import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.viki.touch.scenarios.loader.first.factory.FactoryStepException;
import ru.cynelin.start.services.mission_control.Constants;
import ru.cynelin.utils.time.Timer;

public class FMStartAfterFirmwareFlashingStep extends AbstractStep {

    public FMStartAfterFirmwareFlashingStep(String name) {
        super(name);
    }

    @Override
    public boolean isAvailable(StepResult previousStepResult) {
        // Uses the same condition as the flashing step, so both steps run together or neither
        // runs.
        return DeviceInfo.getInfo().hasPrinter()
                && previousStepResult.getFM15().isDiagnostic();
    }

    @Override
    public StepResult subAction(StepResult result) {
        try {
            PluginsLoader<FiscalPrinterPlugin> pluginsLoader = new PluginsLoader<>(Constants.FISCAL_PRINTER);
            FiscalPrinterPlugin plugin = pluginsLoader.loadPlugin(Constants.VIKI_PRINT);
            // With a ten-second window and a 500 ms pause after each failed probe, the port is
            // probed about twenty times. The timer is checked before each probe.
            Timer waitForFM = Timer.of(Duration.ofSeconds(10));
            while (waitForFM.isNotExpired()) {
                // The plugin is asked about a single-element list, so devices on other ports are
                // never considered.
                List<StartPrinterDevice> availableDevices = plugin.getAvailableDevices(Collections.singletonList(result.getFM15().getPort()));
                if (!availableDevices.isEmpty()) {
                    plugin.startDevice(availableDevices.get(0).onFactoryStart(), true);
                    result.getFM15().setPlugin(plugin);
                    return result;
                }
                Thread.sleep(500);
            }
        } catch (Exception e) {
            // Any error, including an interrupted sleep, is rethrown with its message and false.
            // The original exception is not kept as the cause.
            throw new FactoryStepException(e.getMessage(), false);
        }
        // Reached only when the timer expires before any device is reported.
        throw new FactoryStepException("Устройство не найдено после прошивки", false);
    }

    @Override
    public StepResult mergeResult(StepResult previousStepResult, StepResult stepResult) {
        // The plugin was set on the FM15 data of the step's own result, and only the previous
        // result is returned here.
        return previousStepResult;
    }
}
