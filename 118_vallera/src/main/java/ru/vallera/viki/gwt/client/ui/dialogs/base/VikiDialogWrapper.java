/*
 * Single overlay panel that hosts the main menu, one dialog at a time and an on-screen keyboard,
 * and records what is shown in boolean flags. The show and hide methods change the flags and then
 * call updateStyle, which turns them into CSS modifier classes on the panel. The menu and both
 * keyboards are created once and reused; the keyboards are refreshed through update. Clicks on the
 * panel close the menu through the onHideMenu callback, or close a dialog that implements
 * IsOutClickClose and whose close control is hidden.
 */
package ru.vallera.viki.gwt.client.ui.dialogs.base;

import com.google.gwt.user.client.ui.IsWidget;

import ru.vallera.viki.gwt.client.ui.IsOutClickClose;
import ru.vallera.viki.gwt.client.ui.VikiMainMenu;
import ru.vallera.viki.gwt.client.ui.components.VikiPanel;
import ru.vallera.viki.gwt.client.ui.keyboard.VikiKeyboardNumpad;
import ru.vallera.viki.gwt.client.ui.keyboard.VikiKeyboardQwerty;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardClientListener;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardType;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;
import ru.vallera.viki.gwt.core.client.tasks.header.MainMenuTask;

public class VikiDialogWrapper extends VikiPanel {

    private VikiMainMenu mainMenu;
    private VikiDialogAbstract currentDialog;
    private VikiKeyboardQwerty keyboardQwerty;
    private VikiKeyboardNumpad keyboardNumpad;
    private IsWidget currentKb;

    private boolean menuMode;
    private boolean dialogMode;
    private boolean cardInput;
    private boolean lockerMode;
    private boolean keyboardMode;
    private Runnable onHideMenu;

    public VikiDialogWrapper() {
        updateStyle();
        // In menu mode the callback runs without a null check, so setOnHideMenu must be called
        // before a menu is shown.
        addClickHandler(event -> {
            if (menuMode) {
                onHideMenu.run();
            } else if (currentDialog instanceof IsOutClickClose) {
                IsOutClickClose dialog = (IsOutClickClose) currentDialog;
                // An outside click dismisses only dialogs with no visible close control. The close
                // event fires before the wrapper is cleared.
                if (!dialog.isCloseVisible()) {
                    dialog.fireEventClose();
                    clearAll();
                    if (onHideMenu != null) {
                        onHideMenu.run();
                    }
                }
            }
        });
    }

    public void showMenu(MainMenuTask eventTask) {
        // The menu is created once and reused while the server keeps the same menu entity; a new
        // entity (its clicks go under the new id) gets a new menu.
        if (mainMenu == null || mainMenu.entityId != eventTask.getEntityId()) {
            mainMenu = new VikiMainMenu(eventTask);
        }
        menuMode = true;
        // Passing true clears all children first, so the menu replaces whatever the panel held.
        showThis(mainMenu, true);
    }

    public void showDialog(VikiDialogAbstract dialog) {
        // A new dialog replaces the previous one and hides any open keyboard. If no dialog was
        // shown before, an open keyboard stays.
        if (dialogMode) {
            if (currentDialog != null) {
                remove(currentDialog);
            }
            if (keyboardMode) {
                hideKeyboard();
            }
        }
        currentDialog = dialog;
        dialogMode = true;
        // Read from the dialog so that updateStyle can set the -card-input class.
        cardInput = dialog.isNewCardInput();
        showThis(dialog, false);
    }

    public void hideAll() {
        clearAll();
    }

    public void showKeyboard(ShowKeyboardTask eventTask, KeyboardClientListener listener) {
        IsWidget keyboardForShow;
        if (eventTask.getInfo().getType() == KeyboardType.QWERTY) {
            keyboardForShow = createAndGetQwertyKeyboard(listener, eventTask);
        } else {
            keyboardForShow = createAndGetNumpadKeyboard(listener, eventTask);
        }
        lockerMode = eventTask.getInfo().isLocker();
        // Keyboards are cached per type and updated in place, so the same instance can come back.
        // If no keyboard is shown, it is added; if another keyboard is shown, they are swapped; if
        // it is the same instance, it stays where it is.
        if (!keyboardMode) {
            keyboardMode = true;
            showThis(keyboardForShow, false);
        } else if (currentKb != keyboardForShow) {
            if (currentKb != null) {
                remove(currentKb);
            }
            showThis(keyboardForShow, false);
        }
        currentKb = keyboardForShow;
    }

    public void hideKeyboard() {
        // Does nothing when no keyboard is shown.
        if (keyboardMode) {
            if (currentKb != null) {
                remove(currentKb);
            }
            lockerMode = false;
            keyboardMode = false;
            updateStyle();
            currentKb = null;
        }
    }

    public void setOnHideMenu(Runnable onHideMenu) {
        this.onHideMenu = onHideMenu;
    }

    /**
     * Flags are reset before updateStyle so that all modifier classes drop. The cached menu and
     * keyboards are kept for reuse, even though clear removes them from the panel.
     */
    private void clearAll() {
        menuMode = false;
        dialogMode = false;
        lockerMode = false;
        keyboardMode = false;
        cardInput = false;
        updateStyle();
        clear();
        currentDialog = null;
        currentKb = null;
    }

    private void showThis(IsWidget widget, boolean clearBefore) {
        if (clearBefore) {
            clear();
        }
        add(widget);
        updateStyle();
    }

    private void updateStyle() {
        // The one-argument setStyleName replaces the whole class list with the base class, so each
        // modifier below comes back only when its flag is set.
        setStyleName("viki-dialog-wrapper");
        setStyleName("-shown", dialogMode || menuMode || keyboardMode);
        setStyleName("-dialog", dialogMode);
        setStyleName("-menu", menuMode);
        setStyleName("-locker", lockerMode);
        setStyleName("-keyboard", keyboardMode);
        setStyleName("-card-input", cardInput);
    }

    private IsWidget createAndGetNumpadKeyboard(KeyboardClientListener listener, ShowKeyboardTask eventTask) {
        if (keyboardNumpad == null) {
            keyboardNumpad = new VikiKeyboardNumpad(eventTask, listener);
        } else {
            keyboardNumpad.update(listener, eventTask);
        }
        return keyboardNumpad;
    }

    private IsWidget createAndGetQwertyKeyboard(KeyboardClientListener listener, ShowKeyboardTask eventTask) {
        if (keyboardQwerty == null) {
            keyboardQwerty = new VikiKeyboardQwerty(listener, eventTask);
        } else {
            keyboardQwerty.update(listener, eventTask);
        }
        return keyboardQwerty;
    }

}
