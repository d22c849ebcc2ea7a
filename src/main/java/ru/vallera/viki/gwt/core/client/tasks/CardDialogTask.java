/*
 * Dialog task that carries a list of card items and three dialog actions, along with the close
 * action and CardDialogInfo it inherits. A property says whether the keyboard is shown. The task
 * is filled through its setters, and createGwtEvent then wraps it in a CardDialogEvent for the
 * browser's event handling.
 */
package ru.vallera.viki.gwt.core.client.tasks;

import java.util.List;

import com.google.gwt.event.shared.GwtEvent;

import ru.vallera.viki.gwt.core.client.card.CardReflex;
import ru.vallera.viki.gwt.core.client.dialogs.simple.DialogAction;
import ru.vallera.viki.gwt.core.client.dto.CardDialogInfo;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.CardDialogEvent;

/**
 * Shows a card dialog: its items, left and right buttons, the action run when an input loses
 * focus, and whether the keyboard is shown.
 */
public class CardDialogTask extends BaseDialogTask<CardDialogInfo> {

	/**
	 * setItems keeps the caller's list itself, so later edits to that list show through this task.
	 */
	private List<CardReflex> items;
	private DialogAction leftAction;
	private DialogAction rightAction;
	private DialogAction lostFocusAction;
	/**
	 * This is a property, not a fixed boolean, so later value events addressed by its ids can show
	 * or hide the keyboard while the dialog is open.
	 */
	private VikiClientProperty<Boolean> keyboardShown;

	public List<CardReflex> getItems() {
		return items;
	}

	public void setItems(List<CardReflex> items) {
		this.items = items;
	}

	public DialogAction getLeftAction() {
		return leftAction;
	}

	public void setLeftAction(DialogAction leftAction) {
		this.leftAction = leftAction;
	}

	public DialogAction getRightAction() {
		return rightAction;
	}

	public void setRightAction(DialogAction rightAction) {
		this.rightAction = rightAction;
	}

	public DialogAction getLostFocusAction() {
		return lostFocusAction;
	}

	public void setLostFocusAction(DialogAction lostFocusAction) {
		this.lostFocusAction = lostFocusAction;
	}

	public VikiClientProperty<Boolean> getKeyboardShown() {
		return keyboardShown;
	}

	public void setKeyboardShown(VikiClientProperty<Boolean> keyboardShown) {
		this.keyboardShown = keyboardShown;
	}

	/**
	 * A new event is built on each call, and it holds this task, so the handler reads the task's
	 * current fields.
	 */
	@Override
	public GwtEvent createGwtEvent() {
		return new CardDialogEvent(this);
	}
}
