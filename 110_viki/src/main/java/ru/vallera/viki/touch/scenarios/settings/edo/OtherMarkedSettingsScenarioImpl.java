/*
 * Shows the settings page for other marked goods: a registration-request toggle plus three
 * dependent toggles that are visible only while it is on. The page is built fresh on each
 * executeSynced from EdoSettings and the printer's license state, and every toggle writes its
 * value straight back to EdoSettings through a setter reference. Two of the dependent toggles also
 * require that license state to be active.
 */
package ru.vallera.viki.touch.scenarios.settings.edo;

import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.LicenseState;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.edo.EdoSettings;
import ru.vallera.viki.core.annotations.ForbiddenStates;
import ru.vallera.viki.core.base.ForbiddenState;
import ru.vallera.viki.core.scenarios.settings.edo.OtherMarkedSettingsScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.entities.settings.ToggleSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;

@ForbiddenStates(ForbiddenState.MARKED_UNSUPPORTED)
public class OtherMarkedSettingsScenarioImpl implements OtherMarkedSettingsScenario {

    private EdoSettings edoSettings;
    @UI private SettingsPlaceManager settingsManager;
    private FiscalPrinter fp;

    @Override
    public String getHeaderTitle() {
        return V.L("Settings.OtherMarked.Sale");
    }

    @Override
    public void init() {
        edoSettings = SettingsManager.getSettings(EdoSettings.class);
        // fp is assigned in a callback once the printer bean becomes available; executeSynced
        // dereferences it, so it relies on that having happened first.
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, fp -> this.fp = fp);
    }

    @Override
    public void executeSynced() {
        ToggleSettingsItem useEgais = new ToggleSettingsItem(V.L("Settings.MarkedGoods.RequestExcise"), edoSettings::setUseOtherRegistration,
                edoSettings.isUseOtherRegistration());

        // Read on every page build, so a license change shows the next time the page opens; the
        // same number is used by the shoes page.
        LicenseState cynelinKey = fp.getLicenseState(8);

        // Partial sale can be changed only with an active license; otherwise it is disabled and
        // its description carries the license's forbidden text.
        BaseSettingsItem<?> allowPartialSaleItem =
                new ToggleSettingsItem(V.L("Settings.MarkedGoods.PartialSale"),
                        edoSettings::setAllowPartialSaleOther,
                        edoSettings.isAllowPartialSaleOther())
                        .setEnabled(cynelinKey.isActive())
                        .setDescription(cynelinKey.getForbiddenText());
        // Bound to the main toggle, so this item appears and disappears as registration request is
        // switched.
        allowPartialSaleItem.visibleProperty().bind(useEgais.onChangeProperty());

        BaseSettingsItem<?> skipFoundProductByExciseItem =
                new ToggleSettingsItem(V.L("Settings.MarkedGoods.SkipFoundProductByExcise"),
                        edoSettings::setSkipFoundOtherProductByExcise,
                        edoSettings.isSkipFoundOtherProductByExcise())
                        .setEnabled(cynelinKey.isActive())
                        .setDescription(cynelinKey.getForbiddenText());
        skipFoundProductByExciseItem.visibleProperty().bind(useEgais.onChangeProperty());

        // Unlike the two toggles above, skipping the mark-code scan needs no license; it depends
        // only on the main toggle.
        ToggleSettingsItem skipScanMarkCode =
                new ToggleSettingsItem(V.L("Settings.MarkedGoods.CanSkipScanMarkCode"), edoSettings::setCanSkipMarkCodeScanOther,
                        edoSettings.isCanSkipMarkCodeScanOther());
        skipScanMarkCode.visibleProperty().bind(useEgais.onChangeProperty());

        settingsManager.showSettingPage(new SettingsPageEntity(
                useEgais,
                allowPartialSaleItem,
                skipFoundProductByExciseItem,
                skipScanMarkCode));
    }

}
