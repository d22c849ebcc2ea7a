/*
 * Holds the spinner's TextInfo, a percent property, a text property and a confirm action, and
 * turns into a ShowSpinnerEvent carrying this task. The setters return the task itself, so a
 * spinner can be built in one expression.
 */
package ru.vallera.viki.gwt.core.client.tasks;

import com.google.gwt.event.shared.GwtEvent;

import ru.vallera.viki.gwt.core.client.dialogs.simple.DialogAction;
import ru.vallera.viki.gwt.core.client.dto.TextInfo;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.ShowSpinnerEvent;

/**
 * Shows the spinner: its text, the percent done, and the action that breaks the work (null: none).
 */
public class ShowSpinnerTask extends BaseDialogTask<TextInfo> {

	private DialogAction confirmAction;
	private VikiClientProperty<Double> percent;
	private VikiClientProperty<String> text;

	public ShowSpinnerTask() {
	}

	/**
	 * Info goes through the inherited setter; the no-argument constructor leaves it null.
	 */
	public ShowSpinnerTask(TextInfo info) {
		setInfo(info);
	}

	public DialogAction getConfirmAction() {
		return confirmAction;
	}

	/**
	 * Returns this for chaining, e.g. new ShowSpinnerTask(info).setPercent(p).setConfirmAction(a).
	 */
	public ShowSpinnerTask setConfirmAction(DialogAction confirmAction) {
		this.confirmAction = confirmAction;
		return this;
	}

	public VikiClientProperty<Double> getPercent() {
		return percent;
	}

	public ShowSpinnerTask setPercent(VikiClientProperty<Double> percent) {
		this.percent = percent;
		return this;
	}

	public VikiClientProperty<String> getText() {
		return text;
	}

	public ShowSpinnerTask setText(VikiClientProperty<String> text) {
		this.text = text;
		return this;
	}

	@Override
	public GwtEvent createGwtEvent() {
		return new ShowSpinnerEvent(this);
	}
}
