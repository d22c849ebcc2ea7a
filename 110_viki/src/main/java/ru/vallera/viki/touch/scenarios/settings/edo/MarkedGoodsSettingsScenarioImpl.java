/*
 * Builds the marked-goods settings page: entries that run the tobacco, shoes and other-marked
 * sub-scenarios, plus a common group with mark-code check toggles and the CRPT export entry. The
 * page is rebuilt from the current printer state and EdoSettings on every executeSynced and
 * onResume, so returning from a sub-page shows fresh license and setting values. Toggles write
 * straight to EdoSettings through setter references.
 */
package ru.vallera.viki.touch.scenarios.settings.edo;

import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.LicenseState;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.edo.EdoSettings;
import ru.vallera.viki.core.annotations.ForbiddenStates;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.base.ForbiddenState;
import ru.vallera.viki.core.scenarios.settings.edo.CRPTScenario;
import ru.vallera.viki.core.scenarios.settings.edo.MarkedGoodsSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.edo.OtherMarkedSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.edo.ShoesSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.edo.TobaccoSettingsScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.entities.VikiProperty;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsGroupItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.entities.settings.ToggleSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.utils.DebugUtils;

/**
 * Listed states under which this scenario is blocked; isAvailableToDisplay delegates to
 * isAvailableNow.
 */
@ForbiddenStates({
        ForbiddenState.MARKED_UNSUPPORTED,
        ForbiddenState.MARKED_SALE_UNSUPPORTED,
        ForbiddenState.MARKED_SALE_INACTIVE,
        ForbiddenState.MARKED_SALE_EXPIRED
})
public class MarkedGoodsSettingsScenarioImpl implements MarkedGoodsSettingsScenario {

    @UI private SettingsPlaceManager settingsManager;
    @Use private TobaccoSettingsScenario tobaccoSettings;
    @Use private ShoesSettingsScenario shoesSettings;
    @Use private OtherMarkedSettingsScenario otherMarkedSettings;
    @Use private CRPTScenario crptScenario;

    private FiscalPrinter fp;
    private EdoSettings edoSettings;

    @Override
    public String getHeaderTitle() {
        return V.L("Settings.MarkedGoods.Sale");
    }

    @Override
    public void onResume() {
        // The header is refreshed before the page is redrawn when coming back to this scenario.
        updateHead();
        showPage();
    }

    @Override
    public void init() {
        // fp is set asynchronously once the printer bean appears; showPage dereferences it.
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, fp -> this.fp = fp);
        edoSettings = SettingsManager.getSettings(EdoSettings.class);
    }

    @Override
    public boolean isAvailableToDisplay() {
        return isAvailableNow().isAvailable();
    }

    @Override
    public void executeSynced() {
        showPage();
    }

    private void showPage() {
        BaseSettingsItem<?> tobaccoSettingsItem =
                new RunnableSettingsItem(V.L("Settings.Tobacco.Sale"), tobaccoSettings::run)
                        .setSkin(UISkins.SETTINGS_TOBACCO);

        BaseSettingsItem<?> shoesSettingsItem =
                new RunnableSettingsItem(V.L("Settings.Shoes.Sale"), shoesSettings::run)
                        .setSkin(UISkins.SETTINGS_SHOES);

        BaseSettingsItem<?> otherMarkedSettingsItem =
                new RunnableSettingsItem(V.L("Settings.OtherMarked.Sale"), otherMarkedSettings::run)
                        .setSkin(UISkins.SETTINGS_OTHER_MARKED);

        // The export entry is visible only with the debug flag or when the printer info reports
        // isAutonomic.
        BaseSettingsItem<?> exportCRPT = new RunnableSettingsItem(V.L("Settings.MarkedGoods.CRPTExport"), crptScenario::run)
                .setVisible(DebugUtils.hasDebugFlag() || (fp.getInfo().isAutonomic()));

        // Queried on each page build; its active flag enables the mark-check toggle and its
        // forbidden text becomes that toggle's description.
        LicenseState licenseState = fp.getLicenseState(5);

        ToggleSettingsItem checkMarkScan = new ToggleSettingsItem(V.L("Settings.MarkedGoods.CheckMarkCode"), edoSettings::setCheckMarkCodeOnSale,
                edoSettings.isCheckMarkCodeOnSale());

        checkMarkScan.setDescription(licenseState.getForbiddenText());
        checkMarkScan.setEnabled(licenseState.isActive());
        ToggleSettingsItem canSkipCheckMarkScan = new ToggleSettingsItem(V.L("Settings.MarkedGoods.CanSkipCheckMarkCode"), edoSettings::setCanSkipCheckMarkCodeOnSale,
                edoSettings.isCanSkipCheckMarkCodeOnSale());
        // The skip toggle is shown only while the check toggle is on and follows it as it changes.
        canSkipCheckMarkScan.visibleProperty().bind(checkMarkScan.onChangeProperty());

        SettingsGroupItem commonSettings = new SettingsGroupItem(V.L("Settings.MarkedGoods.Common"), checkMarkScan, canSkipCheckMarkScan, exportCRPT);
        // The group is hidden when none of its items is visible; this is computed once while the
        // page is built, so later visibility changes of its items do not update it.
        commonSettings.setVisible(commonSettings.getItems().stream().map(BaseSettingsItem::visibleProperty).anyMatch(VikiProperty::get));

        settingsManager.showSettingPage(new SettingsPageEntity(
                tobaccoSettingsItem,
                shoesSettingsItem,
                otherMarkedSettingsItem,
                commonSettings
        ));
    }
}
