package ru.vallera.viki.gwt.entities.dialog.entry.keyboard;

import ru.vallera.viki.gwt.core.client.dto.InputDialogInfo;
import ru.vallera.viki.gwt.core.client.tasks.ShowInputDialogTask;
import ru.vallera.viki.gwt.entities.KeyboardListener;
import ru.vallera.viki.gwt.entities.VikiProperty;
import ru.vallera.viki.gwt.entities.dialog.BaseAccumulator;
import ru.vallera.viki.gwt.entities.dialog.entry.AbstractEntryDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.entry.numpad.ShadowWithAccumulator;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;

/**
 * Dialog with one text input typed on the keyboard; the accumulator holds the text. Its text
 * starts as the info's text.
 */
public class InputDialogEntity extends AbstractEntryDialogEntity<ShowInputDialogTask, InputDialogInfo> {

	private final KeyboardListener accumulator;
	private VikiProperty<String> forbiddenProperty;
	private DialogServerAction hideAction;

	public InputDialogEntity(InputDialogInfo info, KeyboardListener accumulator) {
		super(info, accumulator);
		this.accumulator = accumulator;
		if (info.getText() != null) {
			if (accumulator instanceof BaseAccumulator) {
				((BaseAccumulator) accumulator).setInitValue(info.getText());
			}
			getInput().setInner(info.getText());
		}
	}

	@Override
	protected ShowInputDialogTask getTaskInstance() {
		return new ShowInputDialogTask();
	}

	@Override
	protected ShowInputDialogTask generateTask(ShadowWithAccumulator shadow) {
		ShowInputDialogTask task = super.generateTask(shadow);
		task.setForbidden(shadow.registerClientProperty(forbiddenProperty));
		task.setHideAction(shadow.registerAction(hideAction));
		return task;
	}

	public KeyboardListener getAccumulator() {
		return accumulator;
	}

	/**
	 * The text shown when the input is refused.
	 */
	public void setForbiddenProperty(VikiProperty<String> forbiddenProperty) {
		this.forbiddenProperty = forbiddenProperty;
	}

	/**
	 * The show/hide action of a password input (null: plain input).
	 */
	public InputDialogEntity setHideAction(DialogServerAction hideAction) {
		this.hideAction = hideAction;
		return this;
	}
}
