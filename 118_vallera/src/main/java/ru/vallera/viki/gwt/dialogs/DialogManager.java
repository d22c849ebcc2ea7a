/*
 * Declares the dialog operations a Manager offers: showing and closing generic dialog entities,
 * spinners, input dialogs with their keyboard, select boxes, messages, toasts and the changelog.
 * It also has hooks for raw keys, copy and paste that each return a boolean, and access to the
 * dialog currently shown.
 */
package ru.vallera.viki.gwt.dialogs;

import ru.vallera.pos.key.Key;
import ru.vallera.viki.gwt.core.client.dto.Info;
import ru.vallera.viki.gwt.core.client.tasks.ShowChangelogTask;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;
import ru.vallera.viki.gwt.core.client.tasks.Task;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.Shadow;
import ru.vallera.viki.gwt.entities.dialog.entry.keyboard.InputDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.entry.spinner.SpinnerEntity;
import ru.vallera.viki.gwt.entities.dialog.selectbox.SelectBoxEntity;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.main.Manager;

public interface DialogManager extends Manager {
	<I extends Info, S extends Shadow, T extends Task<I>, E extends Entity<T, S, I>> void showDialog(E dialog);

	void showSpinner(String caption);

	void showSpinner(SpinnerEntity dialog);

	void hideSpinner();

	void closeDialog();

	void showInputDialog(InputDialogEntity dialog);

	void showInputDialog(InputDialogEntity dialog, ShowKeyboardTask task);

	void showKeyboard(InputDialogEntity dialog, ShowKeyboardTask task);

	void showSelectBox(SelectBoxEntity<? extends BaseSettingsItem> dialog);

	void showMessage(String caption, String text);

	void showMessage(String caption, String text, String closeActionName);

	void showToast(String text);

	void showChangelog(ShowChangelogTask task);

	void hideKeyboard();

	boolean onRawKey(Key key);

	boolean onCopy();

	boolean onPaste();

	Entity getCurrentDialog();
}
