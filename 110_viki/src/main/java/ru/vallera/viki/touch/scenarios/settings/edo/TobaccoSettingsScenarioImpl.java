/*
 * Builds the tobacco sale settings page. It reads and writes an EdoSettings instance loaded in
 * init and gates several items by fiscal printer license states. Most items show only while the
 * excise-request toggle is on. The minimum retail price block pairs a type picker with a value
 * field. changeMrpType and changeMrpValue write to the settings and then refresh the two items,
 * and updateMrpValue keeps the value field's suffix, visibility and 25 percent cap consistent with
 * the chosen type.
 */
package ru.vallera.viki.touch.scenarios.settings.edo;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.vallera.pos.check.BigDecimalConverter;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.LicenseState;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.edo.EdoSettings;
import ru.vallera.pos.settings.edo.MinRetailPriceType;
import ru.vallera.viki.core.annotations.ForbiddenStates;
import ru.vallera.viki.core.base.ForbiddenState;
import ru.vallera.viki.core.scenarios.settings.edo.TobaccoSettingsScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.SelectBoxInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.dialog.InputValidator;
import ru.vallera.viki.gwt.entities.dialog.selectbox.SelectBoxEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.CurrencySettingsItem;
import ru.vallera.viki.gwt.entities.settings.EditableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RadioSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsGroupItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.entities.settings.ToggleSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;

/**
 * Настройки продажи табачной продукции.
 */
@ForbiddenStates(ForbiddenState.MARKED_UNSUPPORTED)
public class TobaccoSettingsScenarioImpl implements TobaccoSettingsScenario {

    /**
     * Loaded once in init. Every toggle below writes straight into it through a setter reference,
     * so changes apply as soon as they are made.
     */
    private EdoSettings edoSettings;
    /**
     * Assigned from a callback registered in init, not directly. executeSynced calls
     * getLicenseState on it, so the printer must be available before the page is built.
     */
    private FiscalPrinter fiscalPrinter;
    @UI
    private DialogManager dialogManager;
    @UI
    private SettingsPlaceManager settingsManager;

    /**
     * Kept as fields because changeMrpType and updateMrpValue update these items after the page is
     * shown.
     */
    private RunnableSettingsItem mrpType;
    private EditableSettingsItem mrpValue;

    @Override
    public String getHeaderTitle() {
        return V.L("Settings.Tobacco.Sale");
    }

    @Override
    public void init() {
        edoSettings = SettingsManager.getSettings(EdoSettings.class);
        // The printer arrives through a callback, so the field can still be null right after init
        // returns.
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, fiscalPrinter -> this.fiscalPrinter = fiscalPrinter);
    }

    @Override
    public void executeSynced() {
        ToggleSettingsItem requestExcise = new ToggleSettingsItem(V.L("Settings.MarkedGoods.RequestExcise"), edoSettings::setUseTobaccoRegistration, edoSettings.isUseTobaccoRegistration());
        // One license state enables three items: skipFoundProductByExcise, validateAge and
        // allowPartialSale. When it is inactive, each of them is disabled and shows its forbidden
        // text as the description.
        LicenseState cynelinKey = fiscalPrinter.getLicenseState(8);
        ToggleSettingsItem skipFoundProductByExcise = new ToggleSettingsItem(V.L("Settings.MarkedGoods.SkipFoundProductByExcise"), edoSettings::setSkipFoundTobaccoProductByExcise, edoSettings.isSkipFoundTobaccoProductByExcise());
        skipFoundProductByExcise.setEnabled(cynelinKey.isActive()).setDescription(cynelinKey.getForbiddenText());
        // Visibility is bound to the excise-request toggle, so this item is shown only while that
        // toggle is on. validateAge is the only item on the page that is not bound this way.
        skipFoundProductByExcise.visibleProperty().bind(requestExcise.onChangeProperty());
        ToggleSettingsItem skipScanMarkCode = new ToggleSettingsItem(V.L("Settings.MarkedGoods.CanSkipScanMarkCode"), edoSettings::setCanSkipMarkCodeScanTobacco, edoSettings.isCanSkipMarkCodeScanTobacco());
        skipScanMarkCode.visibleProperty().bind(requestExcise.onChangeProperty());
        BaseSettingsItem<?> validateAge = new ToggleSettingsItem(V.L("Settings.Tobacco.ValidateAge"), edoSettings::setValidateAge, edoSettings.isValidateAge())
                .setEnabled(cynelinKey.isActive()).setDescription(cynelinKey.getForbiddenText());
        BaseSettingsItem<?> allowPartialSale = new ToggleSettingsItem(V.L("Settings.MarkedGoods.PartialSale"), edoSettings::setAllowPartialSaleTobacco, edoSettings.isAllowPartialSaleTobacco())
                .setEnabled(cynelinKey.isActive()).setDescription(cynelinKey.getForbiddenText());
        allowPartialSale.visibleProperty().bind(requestExcise.onChangeProperty());

        ToggleSettingsItem useMaxRetailPrice = new ToggleSettingsItem(V.L("Settings.Tobacco.UseMaxRetailPrice"), edoSettings::setUseMaxRetailPrice, edoSettings.isUseMaxRetailPrice());
        useMaxRetailPrice.visibleProperty().bind(requestExcise.onChangeProperty());

        /* Настройки МРП */
        mrpType = new RunnableSettingsItem(V.L("Settings.Tobacco.MRPSettings.Type"), edoSettings.getMinRetailPriceType().getTitle(),
                () -> dialogManager.showSelectBox(new SelectBoxEntity<>(
                                Stream.of(MinRetailPriceType.values()).map(mrp -> new RadioSettingsItem<>(
                                        mrp.getTitle(), mrp.getDescription(),
                                        mrp, edoSettings.getMinRetailPriceType() == mrp)).collect(Collectors.toList()),
                                new SelectBoxInfo(V.L("Settings.Tobacco.MRPSettings.Type")), V.L("Common.Buttons.Save"))
                                .setCloseAction(new DialogServerAction(dialogManager::closeDialog, V.L("Common.Buttons.Cancel")))
                                .setConfirmConsumer(this::changeMrpType)));

        // The validator rejects values above 25 only when the stored type is PERCENT. For example,
        // "30" fails with the ForbiddenPercent message and "25" passes. Under any other type the
        // value is not parsed at all, because of the short-circuit.
        mrpValue = new CurrencySettingsItem(V.L("Settings.Tobacco.MRPSettings.Amount"),
                BigDecimalConverter.toString(edoSettings.getMinRetailPriceValue()),
                edoSettings.getMinRetailPriceType().getSuffix(), this::changeMrpValue)
                .setApplyValidator(InputValidator.of(
                        value -> edoSettings.getMinRetailPriceType() != MinRetailPriceType.PERCENT
                                || BigDecimalConverter.fromString(value).compareTo(BigDecimal.valueOf(25)) <= 0,
                        V.L("Settings.Tobacco.MRPSettings.ForbiddenPercent")));
        // This must run after mrpValue is assigned, because it dereferences that field. It sets
        // the initial suffix and visibility and applies the 25 percent cap to a stored value.
        updateMrpValue(edoSettings.getMinRetailPriceType());

        // The type and value items form a column whose visibility follows the max-retail-price
        // toggle. License state 5 enables or disables the whole column.
        SettingsGroupItem mrpSettings = new SettingsGroupItem(Arrays.asList(new BaseSettingsItem[]{mrpType, mrpValue}));
        mrpSettings.setAdditionalStyle("-column");
        mrpSettings.visibleProperty().bind(useMaxRetailPrice.onChangeProperty());
        LicenseState licenseState = fiscalPrinter.getLicenseState(5);
        mrpSettings.setEnabled(licenseState.isActive()).setDescription(licenseState.getForbiddenText());

        // Nesting means the MRP block has two visibility gates. The outer group needs the
        // excise-request toggle on, and the inner column also needs useMaxRetailPrice on.
        SettingsGroupItem mrpGroup = new SettingsGroupItem(V.L("Settings.Tobacco.MRPSettings"), useMaxRetailPrice, mrpSettings);
        mrpGroup.visibleProperty().bind(requestExcise.onChangeProperty());

        settingsManager.showSettingPage(new SettingsPageEntity(requestExcise, validateAge, allowPartialSale, skipFoundProductByExcise, skipScanMarkCode, mrpGroup));
    }

    /**
     * Saves the new type first, so that updateMrpValue and the validator read the updated type.
     * The item's description is then switched to the type's title.
     */
    private void changeMrpType(RadioSettingsItem<MinRetailPriceType> selected) {
        MinRetailPriceType priceType = selected.getId();
        edoSettings.setMinRetailPriceType(priceType);
        mrpType.setDescription(priceType.getTitle());
        updateMrpValue(priceType);
    }

    private void changeMrpValue(String value) {
        // An input that cannot be converted falls back to BigDecimal.ZERO. The description is
        // rebuilt from the parsed number, not from the raw text.
        BigDecimal retailPriceValue = BigDecimalConverter.fromString(value, BigDecimal.ZERO);
        edoSettings.setMinRetailPriceValue(retailPriceValue);
        mrpValue.setDescription(BigDecimalConverter.toString(retailPriceValue));
    }

    /**
     * The parameter shadows the mrpType field, so inside this method the name refers to the enum
     * value, not the settings item.
     */
    private void updateMrpValue(MinRetailPriceType mrpType) {
        mrpValue.setSuffix(mrpType.getSuffix());
        mrpValue.setDescription(BigDecimalConverter.toString(edoSettings.getMinRetailPriceValue()));
        // A DISABLED type hides the value field but leaves the stored value untouched.
        mrpValue.setVisible(mrpType != MinRetailPriceType.DISABLED);

        // Example: with a stored value of 40, switching to PERCENT sets the field to "25". A
        // stored value of 25 or less is left as it is.
        if (mrpType == MinRetailPriceType.PERCENT && edoSettings.getMinRetailPriceValue().compareTo(BigDecimal.valueOf(25)) > 0) {
            mrpValue.set("25");
        }
    }
}
