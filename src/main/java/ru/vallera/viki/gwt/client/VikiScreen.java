package ru.vallera.viki.gwt.client;

import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.SimpleEventBus;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;

import gwt.material.design.client.constants.ProgressType;
import gwt.material.design.client.ui.MaterialImage;
import gwt.material.design.client.ui.MaterialLabel;
import gwt.material.design.client.ui.MaterialProgress;
import gwt.material.design.client.ui.MaterialToast;

import ru.vallera.viki.gwt.client.ui.VikiChangelog;
import ru.vallera.viki.gwt.client.ui.VikiListBox;
import ru.vallera.viki.gwt.client.ui.VikiMessage;
import ru.vallera.viki.gwt.client.ui.VikiSelectBox;
import ru.vallera.viki.gwt.client.ui.VikiSpinner;
import ru.vallera.viki.gwt.client.ui.components.VikiGreetingPage;
import ru.vallera.viki.gwt.client.ui.components.VikiPanel;
import ru.vallera.viki.gwt.client.ui.components.VikiSettingsPage;
import ru.vallera.viki.gwt.client.ui.dialogs.VikiCardDialog;
import ru.vallera.viki.gwt.client.ui.dialogs.VikiCardInputDialog;
import ru.vallera.viki.gwt.client.ui.dialogs.VikiDialogManualWeight;
import ru.vallera.viki.gwt.client.ui.dialogs.VikiDialogMoney;
import ru.vallera.viki.gwt.client.ui.dialogs.VikiDialogPayment;
import ru.vallera.viki.gwt.client.ui.dialogs.VikiDialogPrice;
import ru.vallera.viki.gwt.client.ui.dialogs.VikiDialogScalesWeight;
import ru.vallera.viki.gwt.client.ui.dialogs.VikiInputDialog;
import ru.vallera.viki.gwt.client.ui.dialogs.VikiRealQuantityDialog;
import ru.vallera.viki.gwt.client.ui.dialogs.base.VikiDialogWrapper;
import ru.vallera.viki.gwt.core.client.dialogs.base.DialogEventBus;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardClientListener;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.CardDialogEvent;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.CardInputDialogEvent;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.ChangePlaceEvent;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.HideAllEvent;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.HideKeyboardEvent;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.LoaderEvent;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.MainMenuEvent;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.ShowChangelogEvent;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.ShowInputDialogEvent;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.ShowKeyboardEvent;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.ShowListBoxEvent;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.ShowManualWeightDialogEvent;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.ShowMessageEvent;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.ShowMoneyDialogEvent;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.ShowPaymentDialogEvent;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.ShowPriceDialogEvent;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.ShowRealQuantityDialogEvent;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.ShowScalesWeightDialogEvent;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.ShowSelectBoxEvent;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.ShowSettingsPageEvent;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.ShowSpinnerEvent;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.ShowToastEvent;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.first_start.GreetingPageEvent;
import ru.vallera.viki.gwt.server.rpc.Server;

/**
 * The page: the place the server shows (loader, settings page, greeting page) and, over it, the
 * dialog wrapper with the dialogs, main menu and keyboard. Each GWT event of a server task that
 * MaterialViki puts on the DialogEventBus is drawn by its widget here.
 */
public class VikiScreen {

    private final VikiPanel place = new VikiPanel("viki-place");
    private final VikiDialogWrapper dialogs = new VikiDialogWrapper();

    /**
     * Passes the keys of the on-screen keyboard to the server's keyboard service.
     */
    private final KeyboardClientListener keyboardListener = new KeyboardClientListener() {
        @Override
        public void applyKey(char key) {
            Server.Keyboard.I.applyKey(key);
        }

        @Override
        public void applyDelimiter(String delimiter) {
            Server.Keyboard.I.applyDelimiter(delimiter);
        }

        @Override
        public void applyBackspace() {
            Server.Keyboard.I.applyBackspace();
        }

        @Override
        public void applyAction() {
            Server.Keyboard.I.applyAction();
        }

        @Override
        public void addAction() {
            Server.Keyboard.I.addAction();
        }

        @Override
        public void applyHide() {
            Server.Keyboard.I.applyHide();
        }
    };

    public VikiScreen() {
        RootPanel.get().add(place);
        RootPanel.get().add(dialogs);
        dialogs.setOnHideMenu(() -> {
            dialogs.hideAll();
            Server.Menu.I.hide();
        });

        SimpleEventBus bus = DialogEventBus.getInstance().getEventBus();
        bus.addHandler(ChangePlaceEvent.TYPE, task -> {
            dialogs.hideAll();
            place.clear();
            if (task.getTask() != null) {
                GwtEvent<?> next = task.getTask().createGwtEvent();
                if (next != null) {
                    bus.fireEvent(next);
                }
            }
        });
        bus.addHandler(LoaderEvent.TYPE, task -> {
            MaterialProgress progress = new MaterialProgress(ProgressType.DETERMINATE);
            MaterialLabel description = new MaterialLabel();
            PropertyRegistrator.registerProperty(task.getPercent(), percent -> progress.setPercent(percent == null ? 0 : percent));
            PropertyRegistrator.registerTextProperty(description, task.getDescription());
            showPlace(new VikiPanel("viki-loader"), new MaterialImage(VikiResources.INSTANCE.viki_logo()), progress, description);
        });
        bus.addHandler(ShowSettingsPageEvent.TYPE, task -> showPlace(new VikiSettingsPage(task, true)));
        bus.addHandler(GreetingPageEvent.TYPE, task -> showPlace(new VikiGreetingPage(task)));

        bus.addHandler(ShowMessageEvent.TYPE, task -> dialogs.showDialog(new VikiMessage(task)));
        bus.addHandler(ShowSpinnerEvent.TYPE, task -> dialogs.showDialog(new VikiSpinner(task)));
        bus.addHandler(CardDialogEvent.TYPE, task -> dialogs.showDialog(new VikiCardDialog(task)));
        bus.addHandler(CardInputDialogEvent.TYPE, task -> dialogs.showDialog(new VikiCardInputDialog(task)));
        bus.addHandler(ShowInputDialogEvent.TYPE, task -> dialogs.showDialog(new VikiInputDialog(task)));
        bus.addHandler(ShowSelectBoxEvent.TYPE, task -> dialogs.showDialog(new VikiSelectBox(task)));
        bus.addHandler(ShowListBoxEvent.TYPE, task -> dialogs.showDialog(new VikiListBox(task)));
        bus.addHandler(ShowChangelogEvent.TYPE, task -> dialogs.showDialog(new VikiChangelog(task)));
        bus.addHandler(ShowPriceDialogEvent.TYPE, task -> dialogs.showDialog(new VikiDialogPrice(task)));
        bus.addHandler(ShowMoneyDialogEvent.TYPE, task -> dialogs.showDialog(new VikiDialogMoney(task)));
        bus.addHandler(ShowManualWeightDialogEvent.TYPE, task -> dialogs.showDialog(new VikiDialogManualWeight(task)));
        bus.addHandler(ShowScalesWeightDialogEvent.TYPE, task -> dialogs.showDialog(new VikiDialogScalesWeight(task)));
        bus.addHandler(ShowRealQuantityDialogEvent.TYPE, task -> dialogs.showDialog(new VikiRealQuantityDialog(task)));
        bus.addHandler(ShowPaymentDialogEvent.TYPE, task -> dialogs.showDialog(new VikiDialogPayment(task)));
        bus.addHandler(MainMenuEvent.TYPE, dialogs::showMenu);
        bus.addHandler(ShowKeyboardEvent.TYPE, task -> dialogs.showKeyboard(task, keyboardListener));
        bus.addHandler(HideKeyboardEvent.TYPE, task -> dialogs.hideKeyboard());
        bus.addHandler(HideAllEvent.TYPE, task -> dialogs.hideAll());
        bus.addHandler(ShowToastEvent.TYPE, task -> MaterialToast.fireToast(task.getInfo().getText()));
    }

    private void showPlace(Widget widget, Widget... children) {
        place.clear();
        if (widget instanceof VikiPanel) {
            for (Widget child : children) {
                ((VikiPanel) widget).add(child);
            }
        }
        place.add(widget);
    }
}
