/*
 * Shows the shoes settings page: a registration-request toggle plus two dependent toggles that are
 * visible only while it is on. The page is built fresh on each executeSynced, and every toggle
 * writes straight to EdoSettings through a setter reference. Only the skip-found-by-excise toggle
 * depends on the license, and it is disabled when the license is not active.
 */
package ru.vallera.viki.touch.scenarios.settings.edo;

import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.LicenseState;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.edo.EdoSettings;
import ru.vallera.viki.core.annotations.ForbiddenStates;
import ru.vallera.viki.core.base.ForbiddenState;
import ru.vallera.viki.core.scenarios.settings.edo.ShoesSettingsScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.entities.settings.ToggleSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;

@ForbiddenStates(ForbiddenState.MARKED_UNSUPPORTED)
public class ShoesSettingsScenarioImpl implements ShoesSettingsScenario {

    private EdoSettings edoSettings;
    @UI private SettingsPlaceManager settingsManager;
    private FiscalPrinter fp;

    @Override
    public String getHeaderTitle() {
        return V.L("Settings.Shoes.Sale");
    }

    @Override
    public void init() {
        edoSettings = SettingsManager.getSettings(EdoSettings.class);
        // fp is assigned in a callback once the printer bean becomes available; executeSynced
        // needs it.
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, fp -> this.fp = fp);
    }

    @Override
    public void executeSynced() {
        ToggleSettingsItem useEgais = new ToggleSettingsItem(V.L("Settings.MarkedGoods.RequestExcise"), edoSettings::setUseShoesRegistration,
                edoSettings.isUseShoesRegistration());

        // Queried on each page build with the same number as the other-marked page, so both pages
        // gate their excise toggles on one license.
        LicenseState licenseState = fp.getLicenseState(8);

        BaseSettingsItem<?> skipFoundProductByExciseItem =
                new ToggleSettingsItem(V.L("Settings.MarkedGoods.SkipFoundProductByExcise"), edoSettings::setSkipFoundShoesProductByExcise,
                        edoSettings.isSkipFoundShoesProductByExcise())
                        .setEnabled(licenseState.isActive())
                        .setDescription(licenseState.getForbiddenText());
        // Visible only while registration request is on; it follows the main toggle as it changes.
        skipFoundProductByExciseItem.visibleProperty().bind(useEgais.onChangeProperty());

        ToggleSettingsItem skipScanMarkCode =
                new ToggleSettingsItem(V.L("Settings.MarkedGoods.CanSkipScanMarkCode"), edoSettings::setCanSkipMarkCodeScanShoes, edoSettings.isCanSkipMarkCodeScanShoes());
        // This toggle has no license gate and depends only on the main toggle's state.
        skipScanMarkCode.visibleProperty().bind(useEgais.onChangeProperty());

        settingsManager.showSettingPage(new SettingsPageEntity(
                useEgais,
                skipFoundProductByExciseItem,
                skipScanMarkCode));
    }

}
