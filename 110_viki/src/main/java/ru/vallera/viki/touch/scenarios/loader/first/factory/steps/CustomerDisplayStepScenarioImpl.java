/*
 * Shows a two-line test message both on a settings page and on the customer display, and lets the
 * operator confirm with a button that the two match. Confirming stores true in the StepResult
 * through setCustomerDisplayCorrect; skipping or a device error completes with null instead.
 * executeSynced keeps the StepResult and picks the message texts by display line length before
 * starting the test. Every completion path clears the display first.
 */
package ru.vallera.viki.touch.scenarios.loader.first.factory.steps;

import org.mockito.Mockito;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.PluginsLoader;
import ru.vallera.pos.customerdisplay.CustomerDisplay;
import ru.vallera.pos.customerdisplay.CustomerDisplayPlugin;
import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.viki.core.ExitReason;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.about.SaveLogScenario;
import ru.vallera.viki.core.scenarios.common.shutdown.ShutdownScenario;
import ru.vallera.viki.core.scenarios.loader.first.factory.CustomerDisplayStepScenario;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsFactoryTest;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.header.HeaderMenuTools;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.VikiLang;
import ru.vallera.viki.touch.scenarios.loader.first.factory.CommonFactory;
import ru.cynelin.utils.DebugUtils;

public class CustomerDisplayStepScenarioImpl implements CustomerDisplayStepScenario, CommonFactory {

    private static final Logger log = LoggerFactory.getLogger(CustomerDisplayStepScenarioImpl.class);
    /**
     * The 16-character texts are the defaults; executeSynced swaps in the 20-character texts when
     * needed.
     */
    private String testMessageFirst = VikiLang.getString("Factory.TestMessage16FirstLine");
    private String secondMessageFirst = VikiLang.getString("Factory.TestMessage16SecondLine");
    private CustomerDisplayPlugin viki;
    private StepResult params;

    @Use SaveLogScenario saveLog;
    @Use ShutdownScenario shutdown;

    @UI private SettingsPlaceManager settingsManager;
    @UI private DialogManager dialogManager;

    @Override
    public void executeSynced(StepResult params) {
        this.params = params;
        // With a line length of 20 the 20-character keys are used; any other value keeps the
        // 16-character texts.
        if (DeviceInfo.getInfo().getCustomerDisplayLineLength() == 20) {
            testMessageFirst = VikiLang.getString("Factory.TestMessage20FirstLine");
            secondMessageFirst = VikiLang.getString("Factory.TestMessage20SecondLine");
        }

        testCustomerDisplay();
    }

    @Override
    public String getHeaderTitle() {
        return "Текст на дисплее покупателя";
    }

    @Override
    public HeaderMenuTools getHeaderMenuButton() {
        return HeaderMenuTools.SKIP;
    }

    private void testCustomerDisplay() {

        // The page repeats the exact two lines sent to the device and is styled as
        // "customer-display", so the operator can compare the two.
        SettingsPageEntity settingsPage = new SettingsPageEntity(
            new BaseSettingsItem(
                testMessageFirst,
                secondMessageFirst)
                .setAdditionalStyle("customer-display"));

        // The only button confirms that the display is correct and completes with true.
        settingsPage.setButtons(
            new DialogServerAction(
                () -> completeAll(true),
                VikiLang.getString("Factory.CorrectButton")));

        // The page is shown before the device is loaded, so it is already on screen if loading
        // fails and the alert opens.
        settingsManager.showSettingPage(settingsPage);
        updateHead();

        try {
            viki = loadCustomerDisplay();
            viki.displayFactoryTestMessage(testMessageFirst, secondMessageFirst);
        }
        catch (Exception e) {
            log.error("Error on customer display test", e);
            // The alert offers three actions: complete with null, run the save-log scenario, or
            // switch to service mode with ERROR_DIALOG.
            dialogManager.showDialog(
                (Entity)
                    DialogsFactoryTest.alertDevice(
                        VikiLang.getString("Factory.CustomerDisplayDevice"),
                        e.getMessage(),
                        () -> completeAll(null),
                        saveLog::run,
                        () -> shutdown.serviceModeNow(ExitReason.ERROR_DIALOG)));
        }
    }

    @Override
    public void onSkipTest() {
        completeAll(null);
    }

    /**
     * A null result passes null to completeScenario. Any other value is recorded on the stored
     * params, and that StepResult is passed on.
     */
    private void completeAll(Boolean result) {
        clearDisplay();
        if (result == null) {
            completeScenario(null);
        }
        else {
            completeScenario(params.setCustomerDisplayCorrect(result));
        }
    }

    /**
     * Errors while clearing are dropped so completion always proceeds. This also covers the case
     * where viki is still null because loading failed.
     */
    private void clearDisplay() {
        try {
            viki.clearText();
        }
        catch (Exception exception) {
            // errors on clearing are ignored
        }
    }

    /**
     * The loader is built in both modes. In develop mode it returns a Mockito mock and never calls
     * open; otherwise it loads the "viki" plugin and opens it.
     */
    private CustomerDisplayPlugin loadCustomerDisplay() throws CashException {
        PluginsLoader<CustomerDisplay> pluginsLoader = new PluginsLoader<>("customerDisplay");
        CustomerDisplayPlugin viki;
        if (DebugUtils.isDevelopMode()) {
            viki = Mockito.mock(CustomerDisplayPlugin.class);
        }
        else {
            viki = (CustomerDisplayPlugin) pluginsLoader.loadPlugin("viki");
            viki.open();
        }
        return viki;
    }
}
