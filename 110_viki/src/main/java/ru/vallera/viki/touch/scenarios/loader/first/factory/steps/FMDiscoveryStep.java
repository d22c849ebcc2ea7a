/*
 * Finds the fiscal module for the factory scenario. It lists the serial ports, puts the port from
 * the device settings first, and probes each port for a module in diagnostic BIOS mode. If a port
 * answers, the step stores only that port and the diagnostic flag in the FM15 part of the result
 * and leaves flashing to later steps. Otherwise it loads the fiscal printer plugin and starts the
 * first device the plugin reports. mergeResult then copies the FM15 data into the scenario's
 * running result.
 */
package ru.vallera.viki.touch.scenarios.loader.first.factory.steps;

import gnu.io.CommPortIdentifier;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.PluginsLoader;
import ru.vallera.pos.fiscalprinter.FiscalPrinterPlugin;
import ru.vallera.pos.fiscalprinter.StartPrinterDevice;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.viki.factory.FactoryModule;
import ru.cynelin.start.services.mission_control.Constants;

/**
 * Шаг обнаружения ФМ.
 * <p>Этапы действий:</p>
 * <ol>
 * <li>Поиск доступных COM-портов</li>
 * <li>Поиск на портах ФМ с подпрограммами диагностики; если найден, порт записывается в контекст выполнения</li>
 * <li>Иначе попытка запустить плагин фискального принтера на доступных портах</li>
 * </ol>
 */
public class FMDiscoveryStep extends AbstractStep {

    private static final Logger log = LoggerFactory.getLogger(FMDiscoveryStep.class);


    /**
     * This step has a fixed display name, while the firmware steps take theirs from the caller.
     */
    public FMDiscoveryStep() {
        super("Обнаружение ФМ");
    }

    @Override
    public boolean isAvailable(StepResult previousStepResult) {
        // Only the device info decides availability, so the step runs on every device that has a
        // printer, whatever the previous result holds.
        return DeviceInfo.getInfo().hasPrinter();
    }

    @Override
    public StepResult subAction(StepResult result) {
        FiscalPrinterPlugin printerPlugin;
        try {
            // The port list is built once and used by both probes, so both search in the same
            // order.
            List<String> availablePorts = getAvailablePorts(result.getDeviceInfo().getPrinterSerialPort());
            String fm15Port = tryToFindDiagnosticBiosFM(availablePorts);
            if (fm15Port != null) {
                // ФМ в режиме диагностики: дальше будет прошит BIOS
                result.getFM15().setPort(fm15Port);
                result.getFM15().setDiagnostic(true);
                return result;
            }
            // Reached only when no port answered in diagnostic mode.
            printerPlugin = loadPrinter(availablePorts);
        } catch (Throwable e) {
            // Any failure from port listing, probing or plugin start is rethrown unchecked, with
            // the original as its cause. The not-found case below sits outside this block, so its
            // message reaches the caller unchanged.
            throw new RuntimeException(e);
        }
        // A null plugin means the plugin reported no device on any of the listed ports.
        if (printerPlugin == null) {
            throw new RuntimeException("Устройство не найдено");
        }
        result.getFM15().setPlugin(printerPlugin);
        return result;
    }

    private String tryToFindDiagnosticBiosFM(List<String> availablePorts) {
        for (String availablePort : availablePorts) {
            // Ports are tried in list order and the first one that answers is used. An empty list
            // returns null, which sends the caller to the plugin path.
            if (FactoryModule.findDiagnosticBiosFM(availablePort)) {
                return availablePort;
            }
        }
        return null;
    }

    private FiscalPrinterPlugin loadPrinter(List<String> availablePorts) throws FiscalPrinterException {
        PluginsLoader<FiscalPrinterPlugin> pluginsLoader = new PluginsLoader<>(Constants.FISCAL_PRINTER);
        FiscalPrinterPlugin viki = pluginsLoader.loadPlugin(Constants.VIKI_PRINT);
        List<StartPrinterDevice> availableDevices = viki.getAvailableDevices(availablePorts);
        if (availableDevices.isEmpty()) {
            return null;
        }
        // Only the first reported device is started, with the settings from onFactoryStart. The
        // same plugin instance is then returned and stored in the result.
        viki.startDevice(availableDevices.get(0).onFactoryStart(), true);
        return viki;
    }

    private List<String> getAvailablePorts(String printerSerialPort) {
        List<String> availablePorts = new ArrayList<>();
        // The enumeration is untyped, so any entry that is not a CommPortIdentifier is skipped.
        Enumeration<?> ports= CommPortIdentifier.getPortIdentifiers();
        while (ports.hasMoreElements()) {
            Object port = ports.nextElement();
            if (port instanceof CommPortIdentifier) {
                String portName = ((CommPortIdentifier) port).getName();
                availablePorts.add(portName);
            }
        }
        return sortPorts(availablePorts, printerSerialPort);
    }

    // Порт принтера из настроек устройства ставится в начало списка
    private static List<String> sortPorts(List<String> availablePorts, String expectedSerialPort) {
        return availablePorts.stream()
                .sorted((o1, o2) -> o1.equals(expectedSerialPort) ? -1 : 0)
                .collect(Collectors.toList());
    }

    @Override
    public StepResult mergeResult(StepResult previousStepResult, StepResult stepResult) {
        // Only the FM15 data comes from this step's result, and everything else in the previous
        // result is kept.
        return previousStepResult.setFM15(stepResult.getFM15());
    }
}
