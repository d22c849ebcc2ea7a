/*
 * Builds the dialog entities for the settings screens, each from a static factory method. The
 * methods cover Wi‑Fi, scales, scanner, bank terminal, Kabinet, printer, USB, tare, hot‑key and
 * marking-module dialogs. Simple dialogs are a SimpleDialogInfo with style, image and localized
 * texts from V.L, plus up to three DialogServerAction buttons that run the caller's callbacks.
 * Input dialogs instead pair an entity with an accumulator. The accumulator's listener copies the
 * typed text into the entity and switches the confirm action on or off, and the main button's
 * enabled state is bound to that action. Tare weight comes either from scales or from manual
 * numeric entry.
 */
package ru.vallera.viki.gwt.dialogs.collection;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.check.BigDecimalConverter;
import ru.vallera.pos.settings.HotKey;
import ru.vallera.pos.settings.PaymentTypeHotKey;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.DialogImage;
import ru.vallera.viki.gwt.core.client.dto.DialogStyle;
import ru.vallera.viki.gwt.core.client.dto.ImageContent;
import ru.vallera.viki.gwt.core.client.dto.InputDialogInfo;
import ru.vallera.viki.gwt.core.client.dto.ScalesDialogInfo;
import ru.vallera.viki.gwt.core.client.dto.SimpleDialogInfo;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.entities.VikiProperty;
import ru.vallera.viki.gwt.entities.VikiStringProperty;
import ru.vallera.viki.gwt.entities.dialog.BaseAccumulator;
import ru.vallera.viki.gwt.entities.dialog.BucketAccumulator;
import ru.vallera.viki.gwt.entities.dialog.KeyboardAccumulator;
import ru.vallera.viki.gwt.entities.dialog.NumericAccumulator;
import ru.vallera.viki.gwt.entities.dialog.NumericEmptyAccumulator;
import ru.vallera.viki.gwt.entities.dialog.RangeAccumulator;
import ru.vallera.viki.gwt.entities.dialog.ScalesAccumulator;
import ru.vallera.viki.gwt.entities.dialog.entry.keyboard.InputDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.entry.numpad.weight.ManualWeightDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.entry.numpad.weight.ScalesWeightDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.hotkeys.AssignHotKeyDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.dialog.simple.SimpleDialogEntity;
import ru.vallera.viki.lang.V;
import ru.cynelin.utils.validators.Validators;

/**
 * All members are static, and the only field is a constant, so every call builds a new,
 * independent dialog entity.
 */
public class DialogsSettings {

    /**
     * Used twice for the Kabinet PIN: as the keyboard accumulator's maximum length and as the
     * exact-length validator. So with 5, confirm is enabled only once exactly five characters are
     * typed.
     */
    private static final int KABINET_PIN_SIZE = 5;


    /**
     * The three Wi‑Fi alerts share getBaseWiFiDialog, so they show the same caption and image and
     * differ only in the description key.
     */
    public static SimpleDialogEntity alertWifiUnable(Runnable action) {
        return getBaseWiFiDialog(V.L("Settings.WiFi.ErrorHint"), action);
    }

    public static SimpleDialogEntity alertWiFiScan(Runnable action) {
        return getBaseWiFiDialog(V.L("Settings.WiFi.ErrorScan"), action);
    }

    /* Сообщение о некорректном пароле от WiFi */

    public static SimpleDialogEntity alertWifiWrongPassword(Runnable action) {
        return getBaseWiFiDialog(V.L("Settings.WiFi.ErrorDescription"), action);
    }

    /**
     * A single "Got it" button runs the action; the caption and description are the scales
     * search-error texts.
     */
    public static SimpleDialogEntity alertScalesSearch(Runnable action) {
        return getSimpleDialogEntity(V.L("Settings.Scales.ErrorSearchDescription"), action, V.L("Settings.Scales.ErrorSearch"),
                DialogImage.SCALES_NOT_FOUND);
    }

    /* Диалог подключения сканера */
    public static SimpleDialogEntity getScannerSearchDialog(ImageContent imageContent, Runnable onCancel, Runnable onPrint) {

        // The description depends on whether a print callback exists, so that the text matches the
        // buttons actually shown.
        SimpleDialogEntity dialog = new SimpleDialogEntity(
                new SimpleDialogInfo()
                        .setStyle(DialogStyle.WARNING)
                        .setImageContent(imageContent)
                        .setCaption(V.L("Settings.Scanner.SearchTitle"))
                        .setDescription(onPrint != null ? V.L("Settings.Scanner.SearchDescription.AndPrint") : V.L("Settings.Scanner.SearchDescription"))
        );

        // The print-barcode button is added only when onPrint is given; otherwise the dialog has
        // just the Cancel button on the right.
        if (onPrint != null) {
            dialog.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.PrintBarcode")), onPrint, false));
        }
        dialog.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), onCancel));

        return dialog;
    }

    /**
     * Same single-button shape as the scales alert, with bank-terminal texts and the BAD image.
     */
    public static SimpleDialogEntity alertBankSearch(Runnable action) {
        return getSimpleDialogEntity(V.L("Settings.BankTerminal.ErrorSearchDescription"), action,
                V.L("Settings.BankTerminal.ErrorSearchTitle"), DialogImage.BAD);
    }

    /**
     * Cancel sits on the left and the blue Continue on the right, which runs onRestart.
     */
    public static SimpleDialogEntity warnConfirmServiceMode(Runnable onCancel, Runnable onRestart) {
        return new SimpleDialogEntity(
                new SimpleDialogInfo()
                        .setStyle(DialogStyle.WARNING)
                        .setImage(DialogImage.PRINTER)
                        .setCaption(V.L("Settings.AboutDevice.ServiceMode"))
                        .setDescription(V.L("Settings.AboutDevice.ServiceMode.WorkOnCashWillBeInterrupted"))
        ).setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), onCancel))
                .setRightAction(new DialogServerAction(
                        new DialogActionInfo(V.L("Common.Buttons.Continue")).setSkin(UISkins.BUTTON_BLUE), onRestart)
                );
    }

    /* Диалог, информирующий об не обнаруженном носителе */

    public static SimpleDialogEntity warnInsertUSBStorage(Runnable onClose, String title) {
        // There are no left or right buttons here, only a close action with empty action info that
        // runs onClose. The caller supplies the caption text.
        return new SimpleDialogEntity(
                new SimpleDialogInfo()
                        .setStyle(DialogStyle.WARNING)
                        .setImage(DialogImage.USB_STORAGE)
                        .setCaption(title)
        ).setCloseAction(new DialogServerAction(new DialogActionInfo(), onClose));
    }


    /* Диалог подключения Кабинета, ввод пин-кода */

    public static InputDialogEntity getKabinetConnectDialog(Consumer<String> onPinEntered, Runnable onClose) {
        // Six arguments pick the overload that takes the caption directly. The initial text is
        // empty, and the main button is labelled "Connect".
        return getBaseSettingsDialogWithCustomizeAction(V.L("Settings.Kabinet.Registration.Pin"),
                "", V.L("Common.Buttons.Connect"), new KeyboardAccumulator(onPinEntered).setMaxLength(KABINET_PIN_SIZE),
                Validators.stringLengthExactValidator(KABINET_PIN_SIZE), onClose);
    }

    /**
     * Диалог принятия товаров
     *
     * @param information - информация
     * @param dialogStyle - стиль диалог
     * @param onCancel    - обработчик нажатия на кнопку отменить
     * @param onReload    - обработчик нажатия на кнопку подтвердить
     */
    public static SimpleDialogEntity getActionProductsDialog(String information, DialogStyle dialogStyle, Runnable onCancel, Runnable onReload) {
        // The emphasis flips with the style. For ALERT, Cancel gets the blue skin and Confirm the
        // white one; for any other style, Confirm is blue and Cancel white.
        return new SimpleDialogEntity(
                new SimpleDialogInfo()
                        .setStyle(dialogStyle)
                        .setImage(DialogImage.PRODUCTS)
                        .setInformation(information))
                .setLeftAction(new DialogServerAction(
                        new DialogActionInfo(V.L("Common.Buttons.Cancel")).setSkin(dialogStyle == DialogStyle.ALERT ? UISkins.BUTTON_BLUE : UISkins.BUTTON_WHITE),
                        onCancel))
                .setRightAction(new DialogServerAction(
                        new DialogActionInfo(V.L("Common.Buttons.Confirm")).setSkin(dialogStyle == DialogStyle.ALERT ? UISkins.BUTTON_WHITE : UISkins.BUTTON_BLUE),
                       onReload));
    }

    /**
     * Диалог обновления списков МРП
     *
     * @param onCancel  - обработчик нажатия на кнопку отменить
     * @param onReload  - обработчик нажатия на кнопку подтвердить
     */
    public static SimpleDialogEntity getRequestMRPTablesDialog(Runnable onCancel, Runnable onReload) {
        // A question mark is appended to the localized text so the information line reads as a
        // question; Confirm is the blue button.
        return new SimpleDialogEntity(
                new SimpleDialogInfo()
                        .setStyle(DialogStyle.WARNING)
                        .setImage(DialogImage.ALCO)
                        .setInformation(V.L("Settings.Kabinet.RequestMRPTables") + "?"))
                .setLeftAction(new DialogServerAction(
                        new DialogActionInfo(V.L("Common.Buttons.Cancel")),
                        onCancel))
                .setRightAction(new DialogServerAction(
                        new DialogActionInfo(V.L("Common.Buttons.Confirm")).setSkin(UISkins.BUTTON_BLUE),
                        onReload));
    }

    /* Базовый диалог с возможностью сохранить настройку */

    public static InputDialogEntity getBaseSettingsDialog(String caption, String initText, BaseAccumulator accumulator,
                                                          Predicate<String> validator, Runnable onClose) {
        // Fixes the main button label to "Save" and otherwise delegates unchanged.
        return getBaseSettingsDialogWithCustomizeAction(caption, initText, V.L("Common.Buttons.Save"), accumulator, validator, onClose);
    }

    /**
     * The same dialog with a description of the input after the caption (none when blank).
     */
    public static InputDialogEntity getBaseSettingsDialogWithCustomizeAction(String caption, String description, String initText, String actionName,
                                                                              BaseAccumulator accumulator, Predicate<String> validator, Runnable onClose) {
        // A blank description (null, empty or whitespace only) leaves the caption as is. Otherwise
        // the two are joined with ". ", for example caption "Server" and description "port" give
        // "Server. port".
        return getBaseSettingsDialogWithCustomizeAction(StringUtils.isBlank(description) ? caption : caption + ". " + description,
                initText, actionName, accumulator, validator, onClose);
    }

    /* Базовый диалог с возможностью настроить action на главной кнопке */

    public static InputDialogEntity getBaseSettingsDialogWithCustomizeAction(String caption, String initText, String actionName, BaseAccumulator accumulator,
                                                                              Predicate<String> validator, Runnable onClose) {
        // The caption goes into the placeholder rather than a title, and initText pre-fills the
        // field.
        InputDialogInfo inputDialogInfo = new InputDialogInfo();
        inputDialogInfo.setPlaceholder(caption);
        inputDialogInfo.setText(initText);
        InputDialogEntity entity = new InputDialogEntity(inputDialogInfo, accumulator);
        // Confirming calls the accumulator's applyAction, so the accumulator, not this factory,
        // decides what happens with the entered value.
        DialogServerAction confirmAction = new DialogServerAction(new DialogActionInfo(actionName), accumulator::applyAction, true);
        // Starts disabled so the dialog cannot be confirmed before the listener has checked any
        // input.
        confirmAction.enabledProperty().set(false);

        // The listener receives two forms of the text. The hidden form is what the entity
        // displays, while the open form is what the validator checks. With no validator, any input
        // enables confirm.
        accumulator.setInputListener((open, hidden) -> {
            entity.getInput().set(hidden);
            confirmAction.enabledProperty().set(validator == null || validator.test(open));
        });
        // The accumulator gets the same validator, which may be null, so its own apply path can
        // use the same rule as the button.
        accumulator.setCanApplyAction(validator);

        // With a close callback there is a labelled Cancel button that runs it. Without one, a
        // cancel action with empty info and no callback is still set.
        if (onClose != null) {
            entity.setCancelAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), onClose, true));
        } else {
            entity.setCancelAction(new DialogServerAction(new DialogActionInfo()));
        }
        entity.setConfirmAction(confirmAction);
        // Binding makes the entity's main button follow every later change of the confirm action's
        // enabled state without further calls.
        entity.enabledMainButtonProperty().bind(confirmAction.enabledProperty());

        return entity;
    }


    /**
     * Like the base settings dialog, but the accumulator validates itself, and range accumulators
     * also report a text that blocks confirmation.
     */
    public static InputDialogEntity getSelectRangeDialog(String title, BucketAccumulator accumulator, Runnable onClose) {
        InputDialogInfo inputDialogInfo = new InputDialogInfo();
        inputDialogInfo.setPlaceholder(title);
        inputDialogInfo.setText("");
        InputDialogEntity entity = new InputDialogEntity(inputDialogInfo, accumulator);
        // Starts empty and is shared with the entity, so any text that validateRange returns
        // becomes visible through the entity's forbidden property.
        VikiProperty<String> forbidden = new VikiStringProperty("");
        entity.setForbiddenProperty(forbidden);
        DialogServerAction confirmAction = new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Confirm")), accumulator::applyAction, true);
        confirmAction.enabledProperty().set(false);

        // Recomputes the enabled state on each input change, and shows the hidden form of the text
        // as in the base dialog.
        accumulator.setInputListener((open, hidden) -> {
            entity.getInput().set(hidden);
            boolean enabled = accumulator.validate(open);
            // Only RangeAccumulator adds the range check. Confirm then needs both validate to pass
            // and validateRange to return an empty (or null) string, for example a returned
            // message disables it even when validate is true.
            if (accumulator instanceof RangeAccumulator) {
                forbidden.set(((RangeAccumulator) accumulator).validateRange(open));
                enabled = enabled && StringUtils.isEmpty(forbidden.get());
            }
            confirmAction.enabledProperty().set(enabled);
        });

        entity.setCancelAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), onClose, true))
                .setConfirmAction(confirmAction);
        entity.enabledMainButtonProperty().bind(confirmAction.enabledProperty());

        // Called last, once the listener, actions and binding are all in place.
        accumulator.refresh();
        return entity;
    }


    /**
     * The validator here is called without a null check in the listener, so unlike the base
     * settings dialog it must be supplied.
     */
    public static InputDialogEntity getSelectNumeric(String title, Consumer<Long> consumer, Predicate<Long> validator, Runnable onClose) {
        NumericEmptyAccumulator accumulator = new NumericEmptyAccumulator(0);
        InputDialogInfo inputDialogInfo = new InputDialogInfo();
        inputDialogInfo.setPlaceholder(title);
        inputDialogInfo.setText("");
        InputDialogEntity entity = new InputDialogEntity(inputDialogInfo, accumulator);


        // Confirm reads the accumulator's current sum at click time, not the value at the last
        // listener call.
        DialogServerAction confirmAction = new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Confirm")), () -> consumer.accept(accumulator.getSum()), true);
        confirmAction.enabledProperty().set(false);

        entity.setCancelAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), onClose, true))
                .setConfirmAction(confirmAction);
        entity.enabledMainButtonProperty().bind(confirmAction.enabledProperty());

        // The consumer is handed to the accumulator as well, so the accumulator's own main-button
        // action can deliver the value too, not only the confirm button.
        accumulator.setOnMainButtonAction(consumer);
        // Each change shows the text and re-tests the numeric value, so confirm stays disabled
        // until the validator accepts a number.
        accumulator.setListener((s, aLong) -> {
            entity.getInput().set(s);
            confirmAction.enabledProperty().set(validator.test(aLong));
        });
        return entity;
    }

    /**
     * Fixes the shared Wi‑Fi caption and image; only the description varies between callers.
     */
    private static SimpleDialogEntity getBaseWiFiDialog(String description, Runnable action) {
        return getSimpleDialogEntity(description, action, V.L("Settings.WiFi.ErrorCaption"), DialogImage.WIFI_ALERT_WHITE);
    }

    /**
     * No style is set here, and the single "Got it" button on the left runs the action.
     */
    private static SimpleDialogEntity getSimpleDialogEntity(String description, Runnable action, String title,
                                                            DialogImage image) {
        return new SimpleDialogEntity(new SimpleDialogInfo().setImage(image)
                .setCaption(title)
                .setDescription(description)
        ).setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), action));
    }

    /**
     * The "Thanks" button has an empty handler, so pressing it only does whatever the dialog
     * framework does on any action.
     */
    public static SimpleDialogEntity successChangeCashNumberAfterShiftOpening() {
        return new SimpleDialogEntity(
                new SimpleDialogInfo()
                        .setStyle(DialogStyle.SUCCESSFUL)
                        .setImage(DialogImage.OK)
                        .setCaption(V.L("Settings.AboutDevice.CashNumber.Changed"))
                        .setDescription(V.L("Settings.AboutDevice.ChangeApplyAfterOpenShift"))
        ).setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Thanks"))
                .setSkin(UISkins.BUTTON_BLUE), () -> {
        }));
    }

    /* Предупреждение об отключении от Кабинета */
    public static SimpleDialogEntity warnDisconnectFromKabinet(Runnable onDisconnect, Runnable onCancel) {
        // Disconnect is the blue button and runs onDisconnect; Cancel runs onCancel. The warning
        // text is the caption.
        return new SimpleDialogEntity(
                new SimpleDialogInfo()
                        .setStyle(DialogStyle.WARNING)
                        .setImage(DialogImage.BAD)
                        .setCaption(V.L("Settings.Kabinet.WarnDisconnect"))
        ).setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), onCancel))
                .setRightAction(new DialogServerAction(
                        new DialogActionInfo(V.L("Common.Buttons.Disconnect")).setSkin(UISkins.BUTTON_BLUE), onDisconnect)
                );
    }

    public static SimpleDialogEntity warnDisconnectFromKabinetStandalone(Runnable onDisconnect, Runnable onCancel) {
        // Same buttons as warnDisconnectFromKabinet, but the text uses the information and
        // description fields to add the standalone-mode explanation.
        return new SimpleDialogEntity(
                new SimpleDialogInfo()
                        .setStyle(DialogStyle.WARNING)
                        .setImage(DialogImage.BAD)
                        .setInformation(V.L("Settings.Kabinet.WarnDisconnectStandalone"))
                        .setDescription(V.L("Settings.Kabinet.UnableToWorkStandalone"))
        ).setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), onCancel))
                .setRightAction(new DialogServerAction(
                        new DialogActionInfo(V.L("Common.Buttons.Disconnect")).setSkin(UISkins.BUTTON_BLUE), onDisconnect)
                );
    }

    /* Диалог об успешной отвязке от Кабинета */
    public static SimpleDialogEntity successDisconnect(Runnable action) {
        // One blue "Thanks" button that runs the action after a disconnect.
        return new SimpleDialogEntity(
                new SimpleDialogInfo()
                        .setStyle(DialogStyle.SUCCESSFUL)
                        .setImage(DialogImage.OK)
                        .setCaption(V.L("Settings.Kabinet.Disconnected"))
        ).setLeftAction(new DialogServerAction(
                new DialogActionInfo(V.L("Common.Buttons.Thanks")).setSkin(UISkins.BUTTON_BLUE), action)
        );
    }

    /* Диалог об успешной отвязке от Кабинета в автономном режиме */
    public static SimpleDialogEntity successDisconnectStandalone(Runnable action) {
        // Same as successDisconnect, except the single button is labelled "Exit".
        return new SimpleDialogEntity(
                new SimpleDialogInfo()
                        .setStyle(DialogStyle.SUCCESSFUL)
                        .setImage(DialogImage.OK)
                        .setCaption(V.L("Settings.Kabinet.Disconnected"))
        ).setLeftAction(new DialogServerAction(
                new DialogActionInfo(V.L("Common.Buttons.Exit")).setSkin(UISkins.BUTTON_BLUE), action)
        );
    }


    public static SimpleDialogEntity getChangeStoreDetails(Runnable onActionLeft, Runnable onActionRight) {
        // "Got it" runs onActionLeft and "Go to" runs onActionRight; neither button gets a custom
        // skin.
        return new SimpleDialogEntity(
                new SimpleDialogInfo()
                        .setImage(DialogImage.FN)
                        .setStyle(DialogStyle.WARNING)
                        .setInformation(V.L("Settings.KKT.ChangeStoreDetails")))
                .setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), onActionLeft))
                .setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GoTo")), onActionRight));
    }

    /**
     * The confirm action reads accumulator.getWeight() at click time.
     */
    public static ScalesWeightDialogEntity inputTareFromScales(Consumer<Long> consumer, Runnable onZero, Runnable onManual, Runnable onClose) {
        ScalesAccumulator accumulator = new ScalesAccumulator();
        ScalesDialogInfo info = new ScalesDialogInfo();
        info.setAdditionalStyle("-tare");
        info.setBottomCaption(V.L("Settings.Scales.TareWeight"));

        ScalesWeightDialogEntity result = new ScalesWeightDialogEntity(info, accumulator);
        // The zero action exists only when onZero is given; otherwise the entity's zero action is
        // set to null.
        result.setZeroAction(onZero != null ? new DialogServerAction(new DialogActionInfo(), onZero, false) : null);

        // Starts disabled through setEnabledInner, and the listener below enables it later.
        DialogServerAction action = new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Confirm")).setSkin(UISkins.BUTTON_BLUE), () ->
                consumer.accept(accumulator.getWeight()), false);
        action.setEnabledInner(false);
        VikiProperty<Boolean> operationEnabledProperty = action.enabledProperty();

        // Each scales reading updates the zero flag, the displayed weight and the input text, in
        // that order.
        accumulator.setListener((s, weightInfo) -> {
            result.getZeroProperty().set(weightInfo.isZero());
            long weight = weightInfo.getWeight();
            // The shown weight is the raw value divided by 1000, for example 1250 becomes 1.25.
            result.getWeightProperty().set(weight / 1000d);
            result.getInput().set(s);

            // Confirm is allowed only for a positive reading, so a zero tare cannot be saved from
            // scales.
            if (operationEnabledProperty != null) {
                operationEnabledProperty.set(weight > 0);
            }
        });

        result.setSwitchAction(new DialogServerAction(
                new DialogActionInfo().setText(V.L("Common.Buttons.Manual")), onManual, false));
        result.setConfirmAction(action);
        // The cancel action has no action info, only the onClose callback.
        result.setCancelAction(new DialogServerAction(null, onClose));
        return result;
    }

    /**
     * Manual tare entry. The accumulator works in integer units with fractionCount decimal places,
     * and confirm passes the accumulator's sum to the consumer.
     */
    public static ManualWeightDialogEntity inputTareManual(Consumer<Long> consumer, Runnable onScales, Runnable onClose) {
        // The number of decimals comes from the quantity scale used for checks. It sets both the
        // accumulator's precision and the conversion below.
        int fractionCount = BigDecimalConverter.getQuantityScale();
        NumericAccumulator accumulator = new NumericAccumulator(fractionCount);
        ScalesDialogInfo info = new ScalesDialogInfo();
        info.setAdditionalStyle("-tare");
        info.setBottomCaption(V.L("Settings.Scales.TareWeight"));

        ManualWeightDialogEntity result = new ManualWeightDialogEntity(info, accumulator);

        DialogServerAction action = new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Confirm")).setSkin(UISkins.BUTTON_BLUE), () ->
                consumer.accept(accumulator.getSum()), false);
        action.setEnabledInner(false);
        VikiProperty<Boolean> operationEnabledProperty = action.enabledProperty();

        // Each change updates the shown weight and input text, then re-checks whether confirm is
        // allowed.
        accumulator.setListener((s, weight) -> {
            // The displayed value multiplies by 0.001 directly, for example 1250 becomes 1.25.
            result.getWeight().set(weight * 0.001d);
            result.getInput().set(s);

            if (operationEnabledProperty != null) {
                // Turns the integer into a decimal with fractionCount places. For example, with
                // fractionCount 3, weight 1250 becomes 1.250; with fractionCount 4, weight 12505
                // becomes 1.2505.
                BigDecimal amount = BigDecimal.valueOf(weight).divide(BigDecimal.valueOf(Math.pow(10, fractionCount)), fractionCount, RoundingMode.HALF_UP);
                BigDecimal p = BigDecimal.valueOf(0.001);
                // Confirm needs a positive value that is a whole multiple of 0.001. In the
                // examples, 1.250 leaves remainder 0 and is accepted, while 1.2505 leaves 0.0005
                // and keeps confirm disabled.
                operationEnabledProperty.set(weight > 0 && amount.divideAndRemainder(p)[1].compareTo(BigDecimal.ZERO) == 0);
            }
        });

        // The button to switch back to scales appears only when onScales is given.
        if (onScales != null) {
            result.setSwitchAction(new DialogServerAction(
                    new DialogActionInfo().setText(V.L("Common.Buttons.Scales")), onScales, false));
        }
        result.setConfirmAction(action);
        result.setCancelAction(new DialogServerAction(null, onClose));
        return result;
    }

    public static SimpleDialogEntity warnConfirmDeleteTare(String description, Runnable onConfirm) {
        // Cancel has an empty handler. Delete uses the red skin and runs onConfirm; the caller's
        // text explains what will be deleted.
        return new SimpleDialogEntity(
                new SimpleDialogInfo()
                        .setStyle(DialogStyle.WARNING)
                        .setImage(DialogImage.PLATE)
                        .setCaption(V.L("Settings.Scales.DeleteTare"))
                        .setDescription(description)
        ).setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), () -> {
        })).setRightAction(new DialogServerAction(
                new DialogActionInfo(V.L("Common.Buttons.Delete")).setSkin(UISkins.BUTTON_RED), onConfirm));
    }

    public static SimpleDialogEntity getErrorScales(String title, String description, Runnable action) {
        // Like alertScalesSearch, but the caller supplies both the caption and the description.
        return new SimpleDialogEntity(new SimpleDialogInfo()
                .setImage(DialogImage.SCALES_NOT_FOUND)
                .setCaption(title)
                .setDescription(description))
                .setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), action));
    }

    public static SimpleDialogEntity alertHaveNotSupportedFiles(Runnable onNotNow) {
        // One "Got it" button runs onNotNow; the text tells that no supported files were found on
        // the storage.
        return new SimpleDialogEntity(
                new SimpleDialogInfo().setImage(DialogImage.USB_STORAGE_WHITE).setInformation(V.L("Import.Tiles.NoSupportedFiles"))
        ).setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), onNotNow));
    }

    public static SimpleDialogEntity assignKeyCodeDialog(PaymentTypeHotKey paymentType, Runnable onClose, Consumer<HotKey> onHotKey) {
        // For an existing payment type, the text includes its description through a formatted key;
        // with null, a separate key for a new hot key is used.
        AssignHotKeyDialogEntity dialog =
                new AssignHotKeyDialogEntity(new SimpleDialogInfo()
                        .setStyle(DialogStyle.WARNING)
                        .setInformation(paymentType != null ? V.L("Settings.SaleRules.CheckPayment.AssignKeyCode", paymentType.getDescription()) :
                                V.L("Settings.SaleRules.CheckPayment.AssignKeyCode.New"))
                );
        dialog.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), onClose));
        // The key-capture result is passed to onHotKey through the entity. The only button set
        // here is Cancel on the left.
        dialog.setAssignConsumer(onHotKey);

        return dialog;
    }

    public static SimpleDialogEntity warnConfirmation(DialogImage image, String confirmText, String title, String description, Runnable onConfirm, Runnable onCancel) {
        // A general confirmation. The caller chooses the image, texts and the label of the blue
        // right button, while Cancel on the left runs onCancel.
        return new SimpleDialogEntity(
                new SimpleDialogInfo()
                        .setStyle(DialogStyle.WARNING)
                        .setImage(image)
                        .setInformation(title)
                        .setDescription(description)
        ).setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), onCancel))
                .setRightAction(new DialogServerAction(
                        new DialogActionInfo(confirmText).setSkin(UISkins.BUTTON_BLUE), onConfirm)
                );
    }

    public static SimpleDialogEntity warnPrinterConnected(String title, String description, String leftText, String rightText,
                                                    Runnable leftAction, Runnable rightAction, Runnable cancelAction) {
        // All three actions are built with the same false flag. The close action has empty info
        // and runs cancelAction, and the caller supplies the labels of both buttons.
        return new SimpleDialogEntity(
                new SimpleDialogInfo()
                        .setStyle(DialogStyle.WARNING)
                        .setImage(DialogImage.PRINTER)
                        .setInformation(title)
                        .setDescription(description)

        )
                .setCloseAction(new DialogServerAction(new DialogActionInfo(), cancelAction, false))
                .setLeftAction(new DialogServerAction(new DialogActionInfo(leftText), leftAction, false))
                .setRightAction(new DialogServerAction(
                        new DialogActionInfo(rightText).setSkin(UISkins.BUTTON_BLUE), rightAction, false)
                );
    }

	/**
	 * The local CRPT module cannot work (e.g. no token): turn it off or open the token settings.
	 */
	public static SimpleDialogEntity warnLocalCRPTModule(String description, Runnable onDisable, Runnable onSettings) {
		// "Turn off" runs onDisable and the blue "Settings" runs onSettings; the caller supplies
		// the description of the problem.
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setStyle(DialogStyle.WARNING)
				.setImage(DialogImage.CYNELIN_KEY)
				.setCaption(V.L("Settings.CRPTLocalModule"))
				.setDescription(description))
				.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.TurnOff")), onDisable))
				.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Settings")).setSkin(UISkins.BUTTON_BLUE), onSettings));
	}

	/**
	 * The local CRPT module is still starting; the button asks again.
	 */
	public static SimpleDialogEntity warnLocalCRPTModuleInitialization(Runnable onRepeat) {
		// The image is set to NONE and the only button is the blue "Repeat", which runs onRepeat.
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setStyle(DialogStyle.WARNING)
				.setImage(DialogImage.NONE)
				.setCaption(V.L("Settings.CRPTLocalModuleInitialization")))
				.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Repeat")).setSkin(UISkins.BUTTON_BLUE), onRepeat));
	}

    /**
     * The marking module cannot be set up in this shift state: close, or (if given) open a shift.
     */
    public static SimpleDialogEntity esmInitializedWarning(String caption, String description, Runnable close,
            Runnable openShift) {
        // Delegates to the shared DialogsCommons builder with the WARNING style and the
        // marked-codes image. It passes Cancel with close and the open-shift label with openShift.
        return DialogsCommons.getSimpleDialog(DialogStyle.WARNING, DialogImage.MARKED_CODES, null, caption, description,
                V.L("Common.Buttons.Cancel"), close, V.L("Shifts.OpenShift"), openShift);
    }
}
