/*
 * Declares the dialog operations a view side must provide: showing and closing dialogs, select
 * boxes, messages, toasts and the changelog, plus hiding the spinner and the on-screen keyboard.
 */
package ru.vallera.viki.gwt.core.client.eventsources;

import ru.vallera.viki.gwt.core.client.tasks.ShowChangelogTask;
import ru.vallera.viki.gwt.core.client.tasks.ShowSelectBoxTask;
import ru.vallera.viki.gwt.core.client.tasks.Task;

public interface DialogEventSource extends EventSource {
    void hideSpinner(); //убрать карусель
    void closeDialog();
    void showDialog(Task showDialogTask); //показать Диалог
    void showSelectBox(ShowSelectBoxTask showSelectBoxTask); //показать Диалог со списком
    void showMessage(String title, String message, String buttonText);
    void showToast(String message);
    void showChangelog(ShowChangelogTask task);
    void hideKeyboard();
}
