/*
 * Builds the internet-banking settings page from the InternetBank module that init receives
 * asynchronously. Each run lists the module's active processings as clickable items and, when some
 * processing can still be added, adds a floating add button. A click on an item or on the add
 * button runs the edit scenario (with that processing, or with null) and then rebuilds the page so
 * it shows the result. Outside debug mode the scenario reports itself unavailable.
 */
package ru.vallera.viki.touch.scenarios.settings.equipment.internet;

import gwt.material.design.client.constants.IconType;
import gwt.material.design.client.constants.WavesType;

import java.util.List;
import java.util.stream.Collectors;

import ru.vallera.viki.core.ForbiddenStateResult;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.settings.equipment.internet.EditInternetBankScenario;
import ru.vallera.viki.core.scenarios.settings.equipment.internet.InternetBankSettingsScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.ButtonSkin;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.DialogImage;
import ru.vallera.viki.gwt.core.client.dto.ExtendedIconType;
import ru.vallera.viki.gwt.core.client.dto.IconSkin;
import ru.vallera.viki.gwt.core.client.dto.SettingsPageInfo;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.internet.InternetBank;
import ru.cynelin.internet.InternetBankPlugin;
import ru.cynelin.utils.DebugUtils;

/**
 * Реализация работы с настройками интеренет-банкинга.
 *
 */
public class InternetBankSettingsScenarioImpl implements InternetBankSettingsScenario {

    /**
     * Assigned only by the callback registered in init; refreshPage reads it without a null check,
     * so it relies on that callback having run first.
     */
    private InternetBank module;
    @UI
    private SettingsPlaceManager settingsManager;
    @Use
    private EditInternetBankScenario edit;

    @Override
    public String getHeaderTitle() {
        return V.L("Settings.InternetBank");
    }

    @Override
    public void init() {
        // Registers a callback instead of looking the bean up now, so module stays null until the
        // bean becomes available.
        VikiBundleManager.getBeanWhenAvailable(InternetBank.class, bank -> module = bank);
    }

    @Override
    public ForbiddenStateResult isAvailableNow() {
        // Without the debug flag the scenario is unavailable with a fixed message; with the flag,
        // the interface's default rule decides.
        if (!DebugUtils.hasDebugFlag()) {
            return ForbiddenStateResult.notAvailable("Станет доступно в ближайшей версии");
        }
        return InternetBankSettingsScenario.super.isAvailableNow();
    }

    @Override
    public void executeSynced() {
        refreshPage();
    }

    private void refreshPage() {
        // Each active processing becomes an item with its readable name and icon, and the click
        // handler captures that same processing so it edits the right one.
        List<BaseSettingsItem> items = module.getActiveProcessings().stream()
                .map(p -> new RunnableSettingsItem(p.getReadableName(),
                        () -> editProcessing(p))
                        .setSkin(new IconSkin(p.getIcon(), null))).collect(Collectors.toList());
        // With no items, the page gets a hint text containing a plus-circle glyph and a hint
        // image; with at least one item, both are null. The "-tare" style is applied either way.
        SettingsPageEntity page = new SettingsPageEntity(
                new SettingsPageInfo(items.isEmpty() ? V.L("Settings.InternetBank.AddProcessing", ExtendedIconType.PLUS_CIRCLE.getChar()) : null)
                        .setAdditionalStyle("-tare").setHintImage(items.isEmpty() ? DialogImage.INTERNET_BANKING_HINT : null), items);
        // The add button is shown only if at least one processing is still available to add;
        // otherwise the page offers no way to add one.
        if (!module.getAvailableProcessings().isEmpty()) {
            page.setFabAction(new DialogServerAction(new DialogActionInfo()
                    .setSkin(new ButtonSkin("white", "blue", WavesType.LIGHT, IconType.ADD)), (Runnable) this::addProcessing));
        }
        settingsManager.showSettingPage(page);
    }

    private void editProcessing(InternetBankPlugin processing) {
        // The page is rebuilt after the edit scenario returns, so the list reflects whatever the
        // edit changed.
        edit.runWith(processing);
        refreshPage();
    }

    private void addProcessing(){
        // Passes null instead of an existing processing; this is the call the add button makes.
        edit.runWith(null);
        refreshPage();
    }
}
