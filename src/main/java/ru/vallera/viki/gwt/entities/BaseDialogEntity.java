package ru.vallera.viki.gwt.entities;

import ru.vallera.viki.gwt.core.client.dto.Info;
import ru.vallera.viki.gwt.core.client.tasks.AbstractEntryTask;
import ru.vallera.viki.gwt.core.client.tasks.BaseDialogTask;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;

/**
 * Dialog with a cancel (close) action and, for entry dialogs, the entered text, the confirm and
 * switch actions and the enabled state of the keyboard's main button.
 */
public abstract class BaseDialogEntity<T extends BaseDialogTask<I>, S extends Shadow, I extends Info> extends Entity<T, S, I> {

	private final VikiStringProperty input = VikiStringProperty.empty();
	private final VikiBooleanProperty enabledMainButton = VikiBooleanProperty.of(true);
	private DialogServerAction cancelAction;
	private DialogServerAction confirmAction;
	private DialogServerAction switchAction;

	protected BaseDialogEntity(I info) {
		super(info);
	}

	/**
	 * A new task of the dialog's kind, filled by {@link #generateTask}.
	 */
	protected abstract T getTaskInstance();

	@Override
	protected T generateTask(S shadow) {
		T task = getTaskInstance();
		task.setCloseAction(shadow.registerAction(cancelAction));
		if (task instanceof AbstractEntryTask) {
			AbstractEntryTask<?> entryTask = (AbstractEntryTask<?>) task;
			entryTask.setInput(shadow.registerClientProperty(input));
			entryTask.setConfirmAction(shadow.registerAction(confirmAction));
			entryTask.setSwitchAction(shadow.registerAction(switchAction));
		}
		return task;
	}

	public VikiStringProperty getInput() {
		return input;
	}

	public VikiBooleanProperty enabledMainButtonProperty() {
		return enabledMainButton;
	}

	public DialogServerAction getCancelAction() {
		return cancelAction;
	}

	public DialogServerAction getConfirmAction() {
		return confirmAction;
	}

	public BaseDialogEntity<T, S, I> setCancelAction(DialogServerAction cancelAction) {
		this.cancelAction = cancelAction;
		return this;
	}

	public BaseDialogEntity<T, S, I> setConfirmAction(DialogServerAction confirmAction) {
		this.confirmAction = confirmAction;
		return this;
	}

	/**
	 * The action that switches to another way of input (e.g. scales to manual weight).
	 */
	public BaseDialogEntity<T, S, I> setSwitchAction(DialogServerAction switchAction) {
		this.switchAction = switchAction;
		return this;
	}

}
