/*
 * Builds the fiscal correction card dialog and exposes what the user entered through getters,
 * which the onCorrection callback reads after the right button fires. initFields creates dropdowns
 * and inputs for the correction basis, tax mode, tax and payment sums. Reason date, number and
 * name, tax mode, tax and the prepaid, postpaid and barter sums are shown only when the printer's
 * FFD version supports FFD_v1_0. Unless isPirit is set, a non-blank value in any payment sum
 * clears the other sums. Getters for hidden reason fields return fallbacks instead of reading the
 * inputs.
 */
package ru.vallera.viki.gwt.entities.dialog.card;

import java.time.LocalDate;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.check.BigDecimalConverter;
import ru.vallera.pos.check.PurchaseType;
import ru.vallera.pos.fiscalprinter.FFDVersion;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.vallera.pos.fiscalprinter.datastruct.documents.CorrectionType;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.gwt.core.client.dto.CardDialogInfo;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardLayout;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.keyboard.KeyboardFactory;
import ru.vallera.viki.lang.V;
import ru.cynelin.start.catalog.Tax;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.Now;

public class CorrectionDialogEntity extends CardDialogEntity {

    /**
     * The non-breaking space (U+00A0) keeps the currency sign on the same line as the amount it
     * follows.
     */
    private static final String CUR_SUFFIX = "\u00A0" + V.L("Currency.Sign");
    /**
     * Upper bound handed to every sum keyboard, which also allows 2 fractional digits.
     */
    private static final double MAX_SUM = 10_000_000;

    private CardInputBase cashSumInput;
    private CardInputBase cashlessSumInput;
    private CardDropdown<CorrectionType> type;
    private CardDropdown<PurchaseType> purchaseType;
    private CardDropdown<TaxMode> taxMode;
    private CardInputBase reasonDate;
    private CardInputBase reasonName;
    private CardInputBase prepaidSumInput;
    private CardInputBase postpaidSumInput;
    private CardInputBase barterSumInput;
    private CardInputBase reasonNumber;
    private CardDropdown<Tax> taxEdit;
    private CardGroup paySums;
    /**
     * Set from isVikiPrint(); when true, the payment sums are not wired to clear each other, so
     * several can hold values at once.
     */
    private boolean isPirit;

    /**
     * The right action passes this dialog to onCorrection, so the callback pulls values through
     * the getters below; initFields runs after super so the card items exist before being added.
     */
    public CorrectionDialogEntity(FiscalPrinterInfo fiscalPrinterInfo, Runnable onClose, Runnable onCancel, Consumer<CorrectionDialogEntity> onCorrection) {
        super(new CardDialogInfo().setAdditionalStyle("-ofd").setHeader(V.L("Shifts.FNCorrection")));

        setCloseAction(new DialogServerAction(onClose));
        setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")).setSkin(UISkins.BUTTON_WHITE), onCancel));
        setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Correction")).setSkin(UISkins.BUTTON_BLUE), () -> onCorrection.accept(this), false));

        initFields(fiscalPrinterInfo);
    }

    private void initFields(FiscalPrinterInfo fiscalPrinterInfo) {
        // This single flag drives the visibility of every FFD-dependent field below.
        boolean newFFDSupported = fiscalPrinterInfo.getFfdVersion().isSupported(FFDVersion.FFD_v1_0);
        isPirit = fiscalPrinterInfo.getFiscalModel().isVikiPrint();

        type = new CardDropdown<>(V.L("Shifts.FNCorrection.Type"), createTypes(EnumSet.allOf(CorrectionType.class))).required();
        purchaseType = new CardDropdown<>(V.L("Shifts.FNCorrection.PurchaseType"), createPurchaseTypes(EnumSet.of(PurchaseType.INFLOW, PurchaseType.OUTFLOW))).required();
        reasonDate = new CardInput(V.L("Shifts.FNCorrection.ReasonDate"), KeyboardFactory.dateKeyboard()).required().setVisible(newFFDSupported);
        // Fills reasonDate through setToday with the same dotted day-month-year pattern that
        // getReasonDate parses, so the two stay in step.
        CardButton today = new CardButton(new DialogServerAction(this::setToday, "Сегодня"));
        reasonNumber = new CardInput(V.L("Shifts.FNCorrection.ReasonNumber"), KeyboardFactory.stringKeyboard(KeyboardLayout.NUMPAD, 32)).required().setVisible(newFFDSupported);
        reasonName = new CardInput(V.L("Shifts.FNCorrection.ReasonName"), KeyboardFactory.stringKeyboard(KeyboardLayout.RU, 64)).required().setVisible(newFFDSupported);
        // Options come from the printer's tax modes, and the preselected value is the default tax
        // mode from CashSettings.
        taxMode = new CardDropdown<>(V.L("Shifts.FNCorrection.TaxMode"), getTaxModes(fiscalPrinterInfo.getTaxModes()))
                .init(((CashSettings)SettingsManager.getSettings(CashSettings.class)).getDefaultTaxMode()).required().setVisible(newFFDSupported);
        taxEdit = new CardDropdown<>(V.L("Shifts.FNCorrection.Tax"), getTaxes()).required().setVisible(newFFDSupported);

        cashSumInput = new CardInput(V.L("Shifts.FNCorrection.CashSum"), KeyboardFactory.doubleKeyboard(MAX_SUM, 2)).setSuffix(CUR_SUFFIX);
        cashlessSumInput = new CardInput(V.L("Shifts.FNCorrection.CashlessSum"), KeyboardFactory.doubleKeyboard(MAX_SUM, 2)).setSuffix(CUR_SUFFIX);
        prepaidSumInput = new CardInput(V.L("Shifts.FNCorrection.PrepaidSum"), KeyboardFactory.doubleKeyboard(MAX_SUM, 2)).setSuffix(CUR_SUFFIX).setVisible(newFFDSupported);
        postpaidSumInput = new CardInput(V.L("Shifts.FNCorrection.PostpaidSum"), KeyboardFactory.doubleKeyboard(MAX_SUM, 2)).setSuffix(CUR_SUFFIX).setVisible(newFFDSupported);
        barterSumInput = new CardInput(V.L("Shifts.FNCorrection.BarterSum"), KeyboardFactory.doubleKeyboard(MAX_SUM, 2)).setSuffix(CUR_SUFFIX).setVisible(newFFDSupported);
        paySums = new CardGroup(V.L("Shifts.FNCorrection.PaySums")).setItems(cashSumInput, cashlessSumInput, prepaidSumInput, postpaidSumInput, barterSumInput);

        // Each item is cast to CardInput after the instanceof filter; all five sums are built as
        // CardInput, so every one gets the listener.
        if (!isPirit) {
            paySums.getItems().stream()
                    .filter(i -> i instanceof CardInput)
                    .map(i -> (CardInput) i)
                    .forEach(item -> item.setOnChangeValue(sum -> changeSum(item, sum)));
        }

        // The reason date and its today button share a FLOW group inside the correction basis
        // group.
        addItems(
                new CardGroup("Основание коррекции").addItems(type, purchaseType, new CardGroup(CardGroup.Type.FLOW).addItems(reasonDate, today), reasonNumber, reasonName),
                taxMode, taxEdit, paySums);
    }

    /**
     * Entering "150" in the cash sum clears cashless, prepaid, postpaid and barter; a blank value
     * clears nothing. The unchecked cast relies on paySums holding only CardInput items.
     */
    private void changeSum(CardItem sender, String sum) {
        if (StringUtils.isNotBlank(sum)) paySums.getItems().stream().filter(i -> i != sender).map(i -> (CardInput) i).forEach(item -> item.setInputValue(""));
    }

    private void setToday() {
        reasonDate.setInputValue(Now.localDate().format(Pattern.DDMMYYYY_dots.formatter()));
    }

    private List<CardDropdownOption<TaxMode>> getTaxModes(Set<TaxMode> taxModes) {
        return taxModes.stream().map(t -> new CardDropdownOption<>(t.getLabel(), t)).collect(Collectors.toList());
    }

    private List<CardDropdownOption<Tax>> getTaxes() {
        // Tax.values() is an enum array, so sorted() orders by ordinal and keeps declaration
        // order.
        return Stream.of(Tax.values()).sorted().map(t -> new CardDropdownOption<>(t.getDescription(), t)).collect(Collectors.toList());
    }

    private List<CardDropdownOption<PurchaseType>> createPurchaseTypes(EnumSet<PurchaseType> purchaseTypes) {
        return purchaseTypes.stream().map(type -> new CardDropdownOption<>(type.getDescription(), type)).collect(Collectors.toList());
    }

    private List<CardDropdownOption<CorrectionType>> createTypes(EnumSet<CorrectionType> correctionTypes) {
        return correctionTypes.stream().map(type -> new CardDropdownOption<>(type.getDescription(), type)).collect(Collectors.toList());
    }

    public CorrectionType getType() {
        // Falls back to SELF when the type dropdown is hidden; initFields never hides it.
        return type.isVisible() ? type.getResult() : CorrectionType.SELF;
    }

    public PurchaseType getPurchaseType() {
        return purchaseType.getResult();
    }

    public LocalDate getReasonDate() {
        // When visible, the text is parsed with the dotted pattern, and a string that does not
        // match makes LocalDate.parse throw DateTimeParseException; when hidden, today's date is
        // used.
        return reasonDate.isVisible() ? LocalDate.parse(reasonDate.getResult(), Pattern.DDMMYYYY_dots.formatter()) : Now.localDate();
    }

    public String getReasonNumber() {
        // Hidden field yields an empty string rather than its stored text.
        return reasonNumber.isVisible() ? reasonNumber.getResult() : "";
    }

    public String getReasonName() {
        return reasonName.isVisible() ? reasonName.getResult() : "";
    }

    public double getCashSum() {
        // Sum text goes through BigDecimalConverter and is narrowed to double.
        return BigDecimalConverter.fromString(cashSumInput.getResult()).doubleValue();
    }

    public Tax getTax() {
        return taxEdit.getResult();
    }

    public double getCashlessSum() {
        return BigDecimalConverter.fromString(cashlessSumInput.getResult()).doubleValue();
    }

    /**
     * Unlike the reason getters, the sum getters read the input even when it is hidden.
     */
    public double getPrepaidSum() {
        return BigDecimalConverter.fromString(prepaidSumInput.getResult()).doubleValue();
    }

    public double getPostpaidSum() {
        return BigDecimalConverter.fromString(postpaidSumInput.getResult()).doubleValue();
    }

    public double getBarterSum() {
        return BigDecimalConverter.fromString(barterSumInput.getResult()).doubleValue();
    }

    public TaxMode getTaxMode() {
        return taxMode.getResult();
    }
}
