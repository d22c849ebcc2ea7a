/*
 * Builds the 1C import/export settings page from an ERPSettings instance loaded in init.
 * executeSynced groups four sale-report toggles under one heading and adds a separate
 * waybill-export toggle. Each toggle writes its new value straight to ERPSettings through a
 * lambda.
 */
package ru.vallera.viki.touch.scenarios.settings.equipment;

import java.util.Arrays;
import java.util.List;

import ru.vallera.pos.settings.ERPSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.core.scenarios.about.CommonSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.equipment.ExchangeSettingsScenario;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsGroupItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.entities.settings.ToggleSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.lang.VikiLang;

/**
 * Настройки импорта и экспорта из 1С.
 */
public class ExchangeSettingsScenarioImpl implements ExchangeSettingsScenario, CommonSettingsScenario {

    private ERPSettings erpSettings;

    @UI
    private SettingsPlaceManager settingsManager;

    @Override
    public String getHeaderTitle() {
        return VikiLang.getString("Settings.1CImportExport");
    }

    @Override
    public void init() {
        // The interface's default init runs before the settings are loaded.
        ExchangeSettingsScenario.super.init();
        erpSettings = SettingsManager.getSettings(ERPSettings.class);
    }

    @Override
    public void executeSynced() {
        // Each toggle starts from the current ERPSettings getter and writes back through the
        // matching setter as soon as it is changed.
        List<BaseSettingsItem> saleReportItems = Arrays.asList(
                new ToggleSettingsItem(V.L("Settings.1CImportExport.UniqueDocNumbers"), v -> erpSettings.setUniqueDocNumbers(v), erpSettings.isUniqueDocNumbers()),
                new ToggleSettingsItem(V.L("Settings.1CImportExport.AlcTypeCodeInSaleReport"), v -> erpSettings.setAlcTypeCodeInSaleReport(v), erpSettings.isAlcTypeCodeInSaleReport()),
                new ToggleSettingsItem(V.L("Settings.1CImportExport.TareOpeningInSaleReport"), v -> erpSettings.setTareOpeningInSaleReport(v), erpSettings.isTareOpeningInSaleReport()),
                new ToggleSettingsItem(V.L("Settings.1CImportExport.ExportArticleAlways"), v -> erpSettings.setArticleAlwaysReport(v), erpSettings.isArticleAlwaysReport())
        );
        // The page has two entries: the sale-report group and the waybill-export toggle on its
        // own.
        settingsManager.showSettingPage(new SettingsPageEntity(
                new SettingsGroupItem("Отчет о продажах", saleReportItems),
                new ToggleSettingsItem(V.L("Settings.1CImportExport.ExportWaybills"), v -> erpSettings.setExportWaybills(v), erpSettings.isExportWaybills())
        ));
    }
}
