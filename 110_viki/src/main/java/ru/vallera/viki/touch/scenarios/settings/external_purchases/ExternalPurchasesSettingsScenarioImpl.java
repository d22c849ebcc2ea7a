/*
 * Builds the external purchases settings page from three toggles backed by the shared
 * ExternalPurchasesSettings object. The scenario is blocked while internet trading is inactive or
 * expired. init must run first: it loads the settings and registers the callback that fills the
 * fiscal printer, and executeSynced reads both.
 */
package ru.vallera.viki.touch.scenarios.settings.external_purchases;

import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.settings.ExternalPurchasesSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.VikiFiscalModel;
import ru.vallera.viki.core.annotations.ForbiddenStates;
import ru.vallera.viki.core.base.ForbiddenState;
import ru.vallera.viki.core.scenarios.about.CommonSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.external_purchases.ExternalPurchasesSettingsScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.entities.VikiBooleanProperty;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.entities.settings.ToggleSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;

@ForbiddenStates({ForbiddenState.INTERNET_TRADING_INACTIVE, ForbiddenState.INTERNET_TRADING_EXPIRED})
public class ExternalPurchasesSettingsScenarioImpl implements ExternalPurchasesSettingsScenario, CommonSettingsScenario {

    @UI
    private SettingsPlaceManager settingsManager;
    private ExternalPurchasesSettings settings;
    private FiscalPrinter fp;

    @Override
    public void init() {
        settings = SettingsManager.getSettings(ExternalPurchasesSettings.class);
        // fp is not set here: this callback assigns it whenever the FiscalPrinter bean becomes
        // available.
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, printer -> fp = printer);
    }

    @Override
    public String getHeaderTitle() {
        return V.L("Settings.ExternalPurchases");
    }

    @Override
    public void executeSynced() {
        // Each toggle starts from the stored value and passes every change to the matching setter
        // on the settings object, so the page has no separate save step.
        ToggleSettingsItem autoPrepareShift = new ToggleSettingsItem(V.L("Settings.ExternalPurchases.AutoPrepareShift"), settings::setAutoPrepareShift, settings.isAutoPrepareShift());
        ToggleSettingsItem printOpen = new ToggleSettingsItem(V.L("Settings.ExternalPurchases.PrintOpenShift"), settings::setPrintOpenShiftDocument, settings.isPrintOpenShiftDocument());
        ToggleSettingsItem printClose = new ToggleSettingsItem(V.L("Settings.ExternalPurchases.PrintCloseShift"), settings::setPrintCloseShiftDocument, settings.isPrintCloseShiftDocument());

        // hidden for the ATOL fiscal model
        VikiBooleanProperty supportNonPrintReports = VikiBooleanProperty.of(fp.getInfo().getFiscalModel() != VikiFiscalModel.ATOL);
        // Both print toggles are visible only while the auto-prepare toggle's property is true and
        // the fiscal model check above passes. supportNonPrintReports is computed once per page
        // build, so a different printer model shows up only on the next execution.
        printOpen.visibleProperty().bind(autoPrepareShift.onChangeProperty().and(supportNonPrintReports));
        printClose.visibleProperty().bind(autoPrepareShift.onChangeProperty().and(supportNonPrintReports));

        settingsManager.showSettingPage(new SettingsPageEntity(autoPrepareShift, printOpen, printClose));
    }

}
