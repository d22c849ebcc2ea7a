/*
 * Lets the user pick a tax mode from those the fiscal printer reports, either in a settings select
 * box or in a list dialog during a purchase. executeSynced first computes envdEnabled, which both
 * item builders read, and then chooses the dialog by the fromSettings flag. In both dialogs the
 * chosen TaxMode is passed to completeScenario. The printer, check service and tech process fields
 * are used directly by executeSynced, so init and its bean callbacks must have supplied them
 * first.
 */
package ru.vallera.viki.touch.scenarios.settings.sale_rules;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;

import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.PositionShoesEntity;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.techprocess.TechProcessInterface;
import ru.vallera.viki.core.scenarios.settings.sale_rules.ChangeTaxModeScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.SelectBoxInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.VikiProperty;
import ru.vallera.viki.gwt.entities.dialog.listbox.ListBoxBuilder;
import ru.vallera.viki.gwt.entities.dialog.selectbox.SelectBoxEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.settings.RadioSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.cynelin.start.services.mission_control.Constants;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.Now;

public class ChangeTaxModeScenarioImpl implements ChangeTaxModeScenario {

    private FiscalPrinter fiscalPrinter;
    private CheckService checkService;
    private TechProcessInterface techProcess;

    private CashSettings cashSettings;

    @UI
    private DialogManager dialogManager;

    /**
     * True when the ENVD mode may be offered; it is recomputed on each executeSynced run, before
     * either item list is built.
     */
    private boolean envdEnabled;

    @Override
    public void init() {
        cashSettings = SettingsManager.getSettings(CashSettings.class);
        // These fields are assigned inside callbacks rather than directly, so each one is set only
        // when the bean manager invokes its callback.
        VikiBundleManager.getBeanWhenAvailable(TechProcessInterface.class, bean -> techProcess = bean);
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, bean -> fiscalPrinter = bean);
        VikiBundleManager.getBeanWhenAvailable(CheckService.class, bean -> checkService = bean);
    }

    @Override
    public void executeSynced(Boolean fromSettings) {

        // ENVD is allowed on any date before SHOES_ENVD_FORBIDDEN_DATE. On or after that date it
        // is allowed only when there is no current check, or the check holds no shoe position; an
        // empty check also counts. Example: after the date, a check with one PositionShoesEntity
        // gives false.
        envdEnabled = Now.localDate().compareTo(Constants.SHOES_ENVD_FORBIDDEN_DATE) < 0
            || Optional.ofNullable(checkService.getCheck())
            .map(check -> check.getPositions().stream().noneMatch(p -> p instanceof PositionShoesEntity))
            .orElse(true);

        // A null fromSettings is treated as true, so the settings select box is the default.
        if (ObjectUtils.defaultIfNull(fromSettings, true)) {
            dialogManager.showSelectBox(
                new SelectBoxEntity<>(getTaxModesSettings(), new SelectBoxInfo(V.L("Settings.SaleRules.TaxMode.Selected")), V.L("Common.Buttons.Save"))
                    .setCloseAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), (Runnable) this::completeScenarioVoidResult))
                    .setConfirmConsumer(item -> completeScenario(item.getId()))
            );
        } else {
            dialogManager.showDialog((Entity) ListBoxBuilder.of(V.L("Purchase.TaxMode.Select"))
                .close(() -> {
                    // Cancelling during a purchase returns the process to waiting for goods, then
                    // finishes with no result.
                    techProcess.goToWaitGoods();
                    completeScenarioVoidResult();
                })
                .actions(getTaxModesSelect())
                .build()
            );
        }

    }

    private List<RadioSettingsItem<TaxMode>> getTaxModesSettings() {
        return fiscalPrinter.getInfo().getTaxModes()
            .stream()
            .sorted()
            .map(taxMode -> {

                // The printer's modes are sorted in natural order, and the item matching the
                // default tax mode in the cash settings starts selected.
                RadioSettingsItem<TaxMode> item = new RadioSettingsItem<>(taxMode.getLabel(), taxMode, cashSettings.getDefaultTaxMode() == taxMode)
                    .setEnabled(taxMode != TaxMode.ENVD || envdEnabled)
                    .setDescription(taxMode == TaxMode.ENVD && !envdEnabled ? V.L("Settings.SaleRules.ShoesENVDForbidden") : "");

                // When the ENVD check is skipped, the item keeps the date-based enabled state and
                // the shoes description set above.
                if (cashSettings.isSkipENVDCheck()) {
                    return item;
                }

                // Otherwise ENVD's enabled property is bound to its change property, and the shoes
                // warning is replaced by the ENVD information text with the formatted expiry date.
                if (taxMode == TaxMode.ENVD) {
                    item.getEnabled().bind((VikiProperty) item.onChangeProperty());
                    item.setDescription(V.L("Shifts.Reregistration.ENVDInformation",
                        cashSettings.getEnvdExpiredDate().format(Pattern.D_MMMM_YYYY.formatter())));
                }
                return item;
            })
            .collect(Collectors.toList());
    }

    private List<DialogServerAction> getTaxModesSelect() {
        return fiscalPrinter.getInfo().getTaxModes()
            .stream()
            .sorted()
            .map(taxMode -> {

                // Choosing an action completes the scenario at once with that mode, whereas the
                // settings box waits for Save.
                DialogServerAction item = new DialogServerAction(() -> completeScenario(taxMode), taxMode.getLabel())
                    .setEnabled(taxMode != TaxMode.ENVD || envdEnabled)
                    .setHint(taxMode == TaxMode.ENVD && !envdEnabled ? V.L("Settings.SaleRules.ShoesENVDForbidden") : "");

                if (cashSettings.isSkipENVDCheck()) {
                    return item;
                }

                // Unlike the settings list, this list disables ENVD outright unless the check is
                // skipped, and its hint becomes the expiry-date text.
                if (taxMode == TaxMode.ENVD) {
                    item.setEnabled(false);
                    item.setHint(V.L("Shifts.Reregistration.ENVDInformation",
                            cashSettings.getEnvdExpiredDate().format(Pattern.D_MMMM_YYYY.formatter())));

                }
                return item;
            })
            .collect(Collectors.toList());
    }

}
