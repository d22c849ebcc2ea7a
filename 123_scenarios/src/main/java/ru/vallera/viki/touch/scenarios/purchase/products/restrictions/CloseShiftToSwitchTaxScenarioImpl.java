/*
 * Stops work when a shift opened before the configured tax switch time is still open near or after
 * that time. executeSynced first compares the current time with the switch time, then asks
 * isNeedToCloseShift about the check service's shift. If both apply, it shows an alert whose fix
 * button reports false and activates shift management.
 */
package ru.vallera.viki.touch.scenarios.purchase.products.restrictions;

import java.util.Optional;

import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.ShiftEntity;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.purchase.products.restrictions.CloseShiftToSwitchTaxScenario;
import ru.vallera.viki.core.scenarios.shifts.ShiftManagementMode;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsShifts;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.daemons.StatusDaemon;
import ru.cynelin.utils.time.DateConverters;
import ru.cynelin.utils.time.Now;

public class CloseShiftToSwitchTaxScenarioImpl implements CloseShiftToSwitchTaxScenario {

    /**
     * Read once when the class loads and shared by the static helper and every instance.
     */
    static final CashSettings cashSettings = SettingsManager.getSettings(CashSettings.class);

    private CheckService cs;

    @UI
    private DialogManager dialogManager;

    @Use
    private ShiftManagementMode shifts;

    /**
     * Returns true only when a shift exists and its open time, converted to LocalDateTime, is
     * before the switch time; with no shift it returns false.
     */
    public static boolean isNeedToCloseShift(CheckService cs) {
        return Optional.ofNullable(cs.getShift())
                .map(ShiftEntity::getShiftOpen)
                .map(DateConverters::toLocalDateTime)
                .map(openTime -> openTime.isBefore(cashSettings.getSwitchTax22Time()))
                .orElse(false);
    }

    @Override
    public void init() {
        VikiBundleManager.getBeanWhenAvailable(CheckService.class, cs -> this.cs = cs);
    }

    @Override
    public void executeSynced() {
        // Five-minute lead: with a switch time of 00:00, a run at 23:54 passes here, while one at
        // 23:55 or later goes on to the shift check.
        if (Now.localDateTime().isBefore(cashSettings.getSwitchTax22Time().minusMinutes(5))) {
            completeScenario(true);
            return;
        }

        if (!isNeedToCloseShift(cs)) {
            completeScenario(true);
            return;
        }

        dialogManager.showDialog(
                DialogsShifts.alertShift(
                        null,
                        V.L("Forbidden.CloseShiftToSyncTime"),
                        V.L(
                                "Status.SwitchTax.CloseOpenShift.Warning",
                                cashSettings
                                        .getSwitchTax22Time()
                                        .format(StatusDaemon.SHIFT_MUST_OPEN_AFTER_FORMATTER)
                        ),
                        V.L("Common.Buttons.Fix"),
                        () -> {
                            // The scenario reports false before shift management is activated, so
                            // the current action does not go on.
                            completeScenario(false);
                            shifts.activate();
                        }
                )
        );

    }
}
