/*
 * Factory step, available only when the device has a printer, that activates a key on the fiscal
 * module. It requests the key from the factory configuration, then reuses the plugin cached in
 * FM15 or loads and starts one. It authorizes with the current time, the factory number and the
 * fiscal model. In a without-FN run it refuses to go on if an FN number is reported, and only then
 * activates the key. Every failure is rethrown as a RuntimeException.
 */
package ru.vallera.viki.touch.scenarios.loader.first.factory.steps;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.PluginsLoader;
import ru.vallera.pos.fiscalprinter.FiscalPrinterPlugin;
import ru.vallera.pos.fiscalprinter.StartPrinterDevice;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.pos.start.VikiProduct;
import ru.vallera.viki.factory.data.entities.FNObject;
import ru.cynelin.start.services.mission_control.Constants;
import ru.cynelin.utils.time.Now;

public class FMAuthorizationStep extends AbstractStep {

    private static final Logger log = LoggerFactory.getLogger(FMAuthorizationStep.class);

    public FMAuthorizationStep() {
        super("Авторизация фискального модуля");
    }

    @Override
    public boolean isAvailable(StepResult previousStepResult) {
        return DeviceInfo.getInfo().hasPrinter();
    }

    @Override
    public StepResult subAction(StepResult previousStepResult) {
        return authorize(previousStepResult);
    }

    private StepResult authorize(StepResult result) {
        try {
            String key = result.getFactoryConfiguration().requestActivationKey(result);

            // A missing key stops the step before the device is touched.
            if (key == null) {
                throw new FiscalPrinterException("Дримкас-ключ не получен от 1С");
            }

            FiscalPrinterPlugin plugin = result.getFM15().getPlugin();
            // The plugin is cached on FM15, so it is loaded and started only the first time and
            // later calls reuse it.
            if (plugin == null) {
                PluginsLoader<FiscalPrinterPlugin> pluginsLoader = new PluginsLoader<>(Constants.FISCAL_PRINTER);
                plugin = (FiscalPrinterPlugin) pluginsLoader.loadPlugin(Constants.VIKI_PRINT);

                // Only the port recorded in FM15 is probed. The first device found is started with
                // its factory-start settings.
                List<StartPrinterDevice> availableDevices = plugin.getAvailableDevices(Collections.singletonList(result.getFM15().getPort()));
                if (availableDevices.isEmpty()) {
                    throw new FiscalPrinterException("Фискальный модуль не подключен");
                }
                plugin.startDevice(availableDevices.get(0).onFactoryStart(), true);
                result.getFM15().setPlugin(plugin);
            }

            VikiProduct product = result.getProduct();

            plugin.authorize(
                Now.localDateTime(),
                result.getFactoryNumber(),
                product.getFiscalModel());

            if (result.isWithoutFN()) {
                // Asterisks are stripped and blanks trimmed, so a value made only of '*' and
                // spaces becomes null and counts as no FN present.
                String fnNumber = StringUtils.trimToNull(StringUtils.remove(plugin.getInfo().getFnNumber(), '*'));
                FNObject fn = FNObject.ofNumber(fnNumber);
                // Falls back to "ФН" when FNObject has no entry for the number.
                String fnDescription = fn != null ? fn.getDescription() : "ФН";

                // An FN present in a without-FN run aborts the step with a message asking the
                // operator to disconnect it and press retry; the key is not activated.
                if (fnNumber != null) {
                    throw new FiscalPrinterException(String.format("В\u00a0устройстве\u00a0%s присутствует\n" +
                        "%s №\u00a0%s\n" +
                        "Отключите ФН и нажмите ПОВТОРИТЬ",
                        product.getName(),
                        fnDescription,
                        fnNumber));
                }
            }

            // Activation comes last, after authorization and the FN check have passed.
            plugin.keyActivation(key);

            log.info("Дримкас-ключ активирован при производстве");

            return result;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


}
