/*
 * Reads license records from the fiscal printer and shows one merged row per key in two groups,
 * active and inactive. init registers a callback that stores the FiscalPrinter bean, and
 * executeSynced needs that field set. Any exception while reading or merging shows an error
 * dialog, whose confirmation completes the scenario, and no page is shown.
 */
package ru.vallera.viki.touch.scenarios.settings.about;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.LicenseInfo;
import ru.vallera.viki.core.scenarios.about.LicensesInformationScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsGroupItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.utils.formatters.Pattern;

/**
 * Shows each key from CYNELIN_KEYS as one row that merges all its license codes, split into
 * active and inactive groups.
 */
public class LicensesInformationScenarioImpl implements LicensesInformationScenario {
    @UI
    private SettingsPlaceManager settingsManager;
    @UI
    private DialogManager dialogs;
    /**
     * Assigned by the callback from init and null until the bean becomes available.
     */
    private FiscalPrinter fiscalPrinter;

    @Override
    public void init() {
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, obj -> fiscalPrinter = obj);
    }

    @Override
    public String getHeaderTitle() {
        return V.L("Settings.AboutDevice.Licenses");
    }

    @Override
    public void executeSynced() {
        // Rows are added in the iteration order of CYNELIN_KEYS.
        List<BaseSettingsItem> active = new ArrayList<>();
        List<BaseSettingsItem> inactive = new ArrayList<>();
        try {
            Map<Integer, LicenseInfo> licenses = fiscalPrinter.getInfo().getLicenses();

            LicenseInfo.CYNELIN_KEYS.forEach((key, values) -> {
                // Key 7 is left out entirely unless the product runs standalone.
                if (key == 7 && !StartProductInfo.getInstance().isStandalone()) {
                    return;
                }

                // The merge starts from status 3 with no expiry date, and the status becomes the
                // minimum over all codes of the key; e.g. statuses 3, 1, 2 give 1. The expiry date
                // becomes the earliest non-null date; while it is still null, it takes the next
                // license's date even if that is null too. A code absent from the map makes
                // license null, and the call on it throws into the catch.
                LicenseInfo merged = new LicenseInfo(key, 3);
                values.forEach(code -> {
                    LicenseInfo license = licenses.get(code);
                    merged.setStatus(Math.min(merged.getStatus(), license.getStatus()));
                    if (merged.getExpireDate() == null || license.getExpireDate() != null && merged.getExpireDate().compareTo(license.getExpireDate()) > 0) {
                        merged.setExpireDate(license.getExpireDate());
                    }
                });

                BaseSettingsItem item = mapToItem(merged);
                if (merged.isActive()) {
                    active.add(item);
                } else {
                    inactive.add(item);
                }
            });
        } catch (Exception e) {
            // The stack trace is printed before the dialog is shown. The return skips showing the
            // page.
            e.printStackTrace();
            dialogs.showDialog(DialogsCommons.getErrorGotItBad(V.L("Dialogs.Error"), e.getMessage(),
                    this::completeScenarioVoidResult));
            return;
        }
        // Both groups are always added, even when one of them has no rows.
        settingsManager.showSettingPage(new SettingsPageEntity(
                new SettingsGroupItem(V.L("Settings.AboutDevice.Licenses.Active"), active),
                new SettingsGroupItem(V.L("Settings.AboutDevice.Licenses.Inactive"), inactive)
        ));
    }

    /**
     * The description depends on state. An active license with a date shows its expiry text, and
     * an active one without a date shows "activated". An inactive, expired license shows the date
     * it expired, and any other inactive license has no description. Skin and style differ only by
     * the active flag.
     */
    private BaseSettingsItem mapToItem(LicenseInfo licenseInfo) {
        boolean active = licenseInfo.isActive();
        LocalDate expireDate = licenseInfo.getExpireDate();
        String expireStr = expireDate != null ? expireDate.format(Pattern.DDMMYYYY_dots.formatter()) : "";
        return new BaseSettingsItem(licenseInfo.getCynelinKeyDescription(),
                                    active ? (expireDate != null ? V.L("Settings.AboutDevice.Licenses.Expire", expireStr)
                                                                 : V.L("Settings.AboutDevice.Licenses.Activated"))
                                           : (licenseInfo.isExpired() ? V.L("Settings.AboutDevice.Licenses.ExpireIn", expireStr) : null))
                .setSkin(active ? UISkins.UNLOCKED : UISkins.LOCKED)
                .setAdditionalStyle(active ? "-license_item" : "-license_item -license_inactive");
    }
}
