/*
 * Supplies shared behaviour for factory test scenarios: a fixed kebab menu with service mode,
 * shutdown and skip-all items, and a default finish handler that asks whether to skip the current
 * test. Skipping all tests activates the license, tries to enable autorun, saves the license and
 * restarts the application after pending work finishes.
 */
package ru.vallera.viki.touch.scenarios.loader.first.factory;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import ru.vallera.pos.settings.LicenseSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.viki.core.ExitReason;
import ru.vallera.viki.core.VikiExitStatus;
import ru.vallera.viki.core.base.HeadableScenario;
import ru.vallera.viki.core.base.Scenario;
import ru.vallera.viki.core.base.ScenarioException;
import ru.vallera.viki.core.events.FinishEventListener;
import ru.vallera.viki.core.scenarios.common.shutdown.ShutdownParams;
import ru.vallera.viki.core.scenarios.common.shutdown.ShutdownScenario;
import ru.vallera.viki.core.utils.UIMapper;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.UIManager;
import ru.vallera.viki.gwt.core.client.dto.IconSkin;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.dialogs.collection.DialogsFactoryTest;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.slidemenu.MenuServerAction;
import ru.vallera.viki.gwt.main.GwtUIManager;
import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.script.CashScriptService;
import ru.cynelin.utils.DebugUtils;

public interface CommonFactory extends HeadableScenario, FinishEventListener {

    /**
     * Interface fields are static and initialized in textual order, so these must stay above
     * kebabActions or that list would hold nulls.
     */
    MenuServerAction SERVICE_MODE = makeAction("Сервисный режим", VikiExitStatus.SERVICE_MODE, UISkins.BUILD);
    MenuServerAction SHUTDOWN = makeAction("Выключить", VikiExitStatus.SHUTDOWN, UISkins.POWER);
    MenuServerAction SKIP_ALL = UIMapper.createKebabAction("Пропустить все тесты", CommonFactory::onSkipAll, UISkins.SKIP_ALL);

    /**
     * One fixed-size list shared by every implementing scenario; Arrays.asList rejects add and
     * remove.
     */
    List<MenuServerAction> kebabActions = Arrays.asList(SERVICE_MODE, SHUTDOWN, SKIP_ALL);

    @Override
    default List<MenuServerAction> getKebabActions() {
        return kebabActions;
    }

    static MenuServerAction makeAction(String name, VikiExitStatus exit, IconSkin iconSkin) {
        // Shuts down immediately with the given exit status, always reporting MAIN_MENU as the
        // reason.
        return UIMapper.createKebabAction(name, () -> Scenario.execute(ShutdownScenario.class, ShutdownParams.now(exit, ExitReason.MAIN_MENU)), iconSkin);
    }

    static void onSkipAll() {
        // The dialog is shown only once the UI dialog manager is ready; cancel just closes it.
        UIManager.onUIReadyManager(GwtUIManager::getDialogManager, d -> d.showDialog((Entity) DialogsFactoryTest.confirmSkipAllTests(d::closeDialog,
                () -> {
                    SettingsManager.getSettings(LicenseSettings.class).activate();
                    try {
                        // Failures here are swallowed so license saving and the restart still
                        // happen.
                        enableAutorun();
                    } catch (Exception ignore) {
                    }
                    VikiBundleManager.<CashScriptService>getBean(CashScriptService.class).saveLicense();
                    // Unlike the immediate shutdown of the menu items, this waits for pending work
                    // to finish and then restarts.
                    Scenario.execute(ShutdownScenario.class, ShutdownParams.waitForFinish(VikiExitStatus.RESTART, ExitReason.MAIN_MENU));
                })));
    }

    static void enableAutorun() {
        // Does nothing on other systems or in develop mode.
        if (DeviceInfo.getInfo().isWindows() && !DebugUtils.isDevelopMode()) {
            try {
                CommandLine commandLine = VikiBundleManager.getBean(CommandLine.class);
                // Enables the scheduled task named VIKI through schtasks, then removes the
                // VIKI.lnk shortcut from the user's Desktop folder if present.
                commandLine.execCommand("schtasks /change /tn \"VIKI\" /enable", 60000L);
                Files.deleteIfExists(Paths.get(System.getProperty("user.home"), "Desktop", "VIKI.lnk"));
            } catch (Exception e) {
                // Any failure becomes a ScenarioException for the caller.
                throw ScenarioException.wrap(e);
            }
        }
    }

    @Override
    default void onFinishEvent() {
        // On finish the user is asked whether to skip the test; confirming calls onSkipTest.
        UIManager.onUIReadyManager(GwtUIManager::getDialogManager, d -> d.showDialog(
                (Entity) DialogsFactoryTest.confirmSkipTest(d::closeDialog, this::onSkipTest)));
    }

    /**
     * No-op by default; implementations override it to act on a skipped test.
     */
    default void onSkipTest() {
    }

}
