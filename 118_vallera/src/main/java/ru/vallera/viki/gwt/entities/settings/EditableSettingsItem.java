/*
 * Settings row whose action opens an input dialog for editing its text value. On click, the static
 * dialog manager shows a dialog built by createDialog, pre-filled from getInitText plus the suffix
 * and fed by an accumulator from getAccumulator. Its Save button is enabled only while
 * applyValidator accepts the typed text. Saving goes through onSave, which updates the
 * description, calls the change handler and closes the dialog. Subclasses reshape the dialog by
 * overriding getAccumulator, getKeyboardTask, getHideAction and getInitText.
 */
package ru.vallera.viki.gwt.entities.settings;

import java.util.function.Consumer;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.viki.gwt.UIManager;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.InputDialogInfo;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardLayout;
import ru.vallera.viki.gwt.core.client.settings.BaseSettingsAction;
import ru.vallera.viki.gwt.core.client.settings.RunnableSettingsAction;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.Shadow;
import ru.vallera.viki.gwt.entities.VikiProperty;
import ru.vallera.viki.gwt.entities.VikiStringProperty;
import ru.vallera.viki.gwt.entities.dialog.BaseAccumulator;
import ru.vallera.viki.gwt.entities.dialog.InputValidator;
import ru.vallera.viki.gwt.entities.dialog.KeyboardAccumulator;
import ru.vallera.viki.gwt.entities.dialog.entry.keyboard.InputDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;

@SuppressWarnings("AssignmentToStaticFieldFromInstanceMethod")
public class EditableSettingsItem extends RunnableSettingsItem {
    private boolean confirmEntityKiller = true;

    protected final Consumer<String> onChange;
    private InputValidator applyValidator = InputValidator.of();
    private InputValidator inputValidator;
    private ShowKeyboardTask keyboardTask = ShowKeyboardTask.stringTask(KeyboardLayout.RU);
    private final VikiProperty<String> forbiddenProperty = VikiStringProperty.empty();
    private int maxLength = Integer.MAX_VALUE;
    /**
     * Extra style of the edit dialog (null: none).
     */
    protected String dialogAdditionalStyle;

    /**
     * Shared by all instances and null until the UI-ready callback below runs, so the edit dialog
     * can only be opened once the UI is ready.
     */
    protected static DialogManager dialogManager;

    static {
        UIManager.onUIReady(ui -> dialogManager = ui.getDialogManager());
    }

    public EditableSettingsItem(String title, Consumer<String> onChange) {
        super(title, (Runnable) null);
        this.onChange = onChange;
        // The dialog opener is attached here rather than passed to super, because a method
        // reference on this cannot be used in a constructor's super call.
        setOnAction(this::showEditDialog);
    }

    public EditableSettingsItem(String title, String description, Consumer<String> onChange) {
        super(title, description, null);
        this.onChange = onChange;
        setOnAction(this::showEditDialog);
    }

    public EditableSettingsItem(String title, String description, Consumer<String> onChange,
            InputValidator applyValidator) {
        this(title, description, onChange);
        // A null validator keeps the default InputValidator.of().
        if (applyValidator != null) {
            this.applyValidator = applyValidator;
        }
    }

    public EditableSettingsItem(String title, Consumer<String> onChange, Predicate<String> applyValidator) {
        this(title, "", onChange, InputValidator.of(applyValidator));
    }

    public EditableSettingsItem(String title, String description, Consumer<String> onChange,
            Predicate<String> applyValidator) {
        this(title, description, onChange, InputValidator.of(applyValidator));
    }

    /**
     * Максимальное кол-во символов
     *
     * @param maxLength - длина
     * @return EditableSettingsItem
     */
    @Override
    public EditableSettingsItem setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        return this;
    }

    private void showEditDialog() {
        dialogManager.showInputDialog(createDialog(getAccumulator()), getKeyboardTask());
    }

    protected BaseAccumulator getAccumulator() {
        // Creates a fresh accumulator per dialog with onSave as its save callback. It is limited
        // to maxLength, which stays Integer.MAX_VALUE unless setMaxLength is called.
        return new KeyboardAccumulator(null, this::onSave).setMaxLength(maxLength);
    }

    protected ShowKeyboardTask getKeyboardTask() {
        return keyboardTask;
    }

    @Override
    public EditableSettingsItem setAdditionalStyle(String additionalStyle) {
        super.setAdditionalStyle(additionalStyle);
        return this;
    }

    public EditableSettingsItem setKeyboardTask(ShowKeyboardTask keyboardTask) {
        this.keyboardTask = keyboardTask;
        return this;
    }

    private InputDialogEntity createDialog(BaseAccumulator accumulator) {
        InputDialogInfo inputDialogInfo = new InputDialogInfo();
        inputDialogInfo.setPlaceholder(getTitleText());
        inputDialogInfo.setAdditionalStyle(dialogAdditionalStyle);
        // With description '15' and suffix '%', the initial text is '15 %'; a blank suffix adds
        // nothing.
        String initText = getInitText() + (StringUtils.isNotBlank(getSuffix()) ? " " + getSuffix() : "");
        inputDialogInfo.setText(initText);

        InputDialogEntity entity = new InputDialogEntity(inputDialogInfo, accumulator);

        entity.setForbiddenProperty(forbiddenProperty);
        DialogServerAction confirmAction = new DialogServerAction(new DialogActionInfo("СОХРАНИТЬ"), accumulator::applyAction, confirmEntityKiller);
        // Save starts disabled and is enabled only by the input listener below, once the typed
        // text passes applyValidator.
        confirmAction.enabledProperty().set(false);

        // State from an earlier dialog is cleared before the new initial value and validators are
        // applied.
        accumulator.reset();
        accumulator.setInitValue(initText);
        accumulator.setCanApplyAction(applyValidator::validate);
        // Without an explicit input validator, one derived from the keyboard task is used.
        accumulator.setInputValidator(inputValidator == null ? InputValidator.of(getKeyboardTask())
                : inputValidator);
        accumulator.setInputListener((text, hidden) -> {
            // The dialog shows the hidden form of the text, but Save is judged on the raw text.
            entity.getInput().set(hidden + (StringUtils.isNotBlank(getSuffix()) ? " " + getSuffix() : ""));
            confirmAction.enabledProperty().set(applyValidator.validate(text));
        });

        entity.setHideAction(getHideAction())
                .setCancelAction(new DialogServerAction(new DialogActionInfo("ОТМЕНА"), dialogManager::closeDialog, true))
                .setConfirmAction(confirmAction);

        // Binding makes the dialog's main button follow the Save action's enabled state.
        entity.enabledMainButtonProperty().bind(confirmAction.enabledProperty());
        return entity;
    }

    protected DialogServerAction getHideAction() {
        return null;
    }

    protected String getInitText() {
        return getDescriptionText();
    }

    void onSave(String newValue) {
        // If the change handler throws, the exception is swallowed and closeDialog is skipped. The
        // dialog stays open while the description already holds the new value.
        try {
            setDescription(newValue);
            onChange.accept(newValue);
            dialogManager.closeDialog();
        } catch (RuntimeException ignored) {
        }
    }

    public void set(String value) {
        // Updates the value in code without a dialog; values rejected by applyValidator are
        // ignored without notice.
        if (applyValidator.validate(value)) {
            setDescription(value);
            onChange.accept(value);
        }
    }

    @Override
    public BaseSettingsAction createClientAction(Shadow shadow) {
        RunnableSettingsAction action = new RunnableSettingsAction();
        fillRunnableClientAction(action, shadow);
        return action;
    }


    public EditableSettingsItem setApplyValidator(InputValidator applyValidator) {
        this.applyValidator = applyValidator;
        // Only validators set through this method are linked to the forbidden-text property that
        // createDialog hands to the dialog; validators given to the constructors are not.
        this.applyValidator.setForbiddenTextProperty(getForbiddenProperty());
        return this;
    }

    public InputValidator getApplyValidator() {
        return applyValidator;
    }

    public VikiProperty<String> getForbiddenProperty() {
        return forbiddenProperty;
    }

    /**
     * False keeps the dialog open after Save (the change handler closes it).
     */
    public EditableSettingsItem setConfirmEntityKiller(boolean confirmEntityKiller) {
        this.confirmEntityKiller = confirmEntityKiller;
        return this;
    }

    public void setInputValidator(InputValidator inputValidator) {
        this.inputValidator = inputValidator;
    }
}
