/*
 * Builds the whole page once, in the constructor. Four panels are added to the root, the header
 * and status bar are drawn when the server hands over their tasks, and one handler per GWT event
 * type is registered on the shared dialog event bus. A place change clears the dialogs and the
 * place, then draws the new place by its name or puts the cached purchase back; a task carried by
 * the change is fired on the same bus afterwards. The handlers share the current place name, the
 * last purchase, the shift state and counters, and the kebab menu. onEvent updates the purchase
 * and shift state, and it redraws the shifts place when that place is showing.
 */
package ru.vallera.viki.gwt.client;

import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.event.shared.SimpleEventBus;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;

import gwt.material.design.client.constants.ProgressType;
import gwt.material.design.client.ui.MaterialButton;
import gwt.material.design.client.ui.MaterialCheckBox;
import gwt.material.design.client.ui.MaterialImage;
import gwt.material.design.client.ui.MaterialLabel;
import gwt.material.design.client.ui.MaterialLink;
import gwt.material.design.client.ui.MaterialProgress;
import gwt.material.design.client.ui.MaterialToast;

import ru.vallera.viki.gwt.client.ui.VikiChangelog;
import ru.vallera.viki.gwt.client.ui.VikiListBox;
import ru.vallera.viki.gwt.client.ui.VikiMessage;
import ru.vallera.viki.gwt.client.ui.VikiSelectBox;
import ru.vallera.viki.gwt.client.ui.VikiSpinner;
import ru.vallera.viki.gwt.client.ui.VikiShiftDataItem;
import ru.vallera.viki.gwt.client.ui.banner.VikiBanner;
import ru.vallera.viki.gwt.client.ui.components.VikiButton;
import ru.vallera.viki.gwt.client.ui.components.VikiGreetingPage;
import ru.vallera.viki.gwt.client.ui.components.VikiPanel;
import ru.vallera.viki.gwt.client.ui.components.VikiPin;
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
import ru.vallera.viki.gwt.client.ui.composite.VikiCurrency;
import ru.vallera.viki.gwt.client.ui.dialogs.base.VikiDialogAbstract;
import ru.vallera.viki.gwt.client.ui.dialogs.base.VikiDialogWrapper;
import ru.vallera.viki.gwt.client.ui.purchase.VikiPurchase;
import ru.vallera.viki.gwt.core.client.dialogs.base.BaseAction;
import ru.vallera.viki.gwt.core.client.dialogs.base.DialogEventBus;
import ru.vallera.viki.gwt.core.client.dialogs.simple.DialogAction;
import ru.vallera.viki.gwt.core.client.dto.DialogImage;
import ru.vallera.viki.gwt.core.client.dto.ExtendedIconType;
import ru.vallera.viki.gwt.core.client.dto.PositionDeleteTask;
import ru.vallera.viki.gwt.core.client.dto.PositionInsertTask;
import ru.vallera.viki.gwt.core.client.dto.PositionUpdateTask;
import ru.vallera.viki.gwt.core.client.dto.ShiftCountersInfo;
import ru.vallera.viki.gwt.core.client.dto.ShiftInfo;
import ru.vallera.viki.gwt.core.client.dto.SimpleDialogInfo;
import ru.vallera.viki.gwt.core.client.header.HeaderToolAction;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardClientListener;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;
import ru.vallera.viki.gwt.core.client.tasks.ShiftsTask;
import ru.vallera.viki.gwt.core.client.tasks.ShowSimpleDialogTask;
import ru.vallera.viki.gwt.core.client.tasks.header.HeaderTask;
import ru.vallera.viki.gwt.core.client.tasks.header.MainMenuTask;
import ru.vallera.viki.gwt.core.client.tasks.header.StatusTask;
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
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.ShowMainSettingsPageEvent;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.ShowManualWeightDialogEvent;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.ShowMessageEvent;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.ShowMoneyDialogEvent;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.ShowPaymentDialogEvent;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.ShowPriceDialogEvent;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.ShowRealQuantityDialogEvent;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.ShowScalesWeightDialogEvent;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.ShowSelectBoxEvent;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.ShowSettingsPageEvent;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.ShowSimpleDialogEvent;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.ShowSpinnerEvent;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.ShowToastEvent;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.first_start.FirstStartKabinetPageEvent;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.first_start.GreetingPageEvent;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.proxyevents.PurchaseInitEvent;
import ru.vallera.viki.gwt.core.client.transfer.Event;
import ru.vallera.viki.gwt.server.rpc.Server;

/**
 * The page: the header and status bar, the place the server shows (loader, login, settings page,
 * greeting page, purchase, shifts) and, over it, the dialog wrapper with the dialogs, main menu
 * and keyboard. Each GWT event of a server task that MaterialViki puts on the DialogEventBus is
 * drawn by its widget here; the events without one (positions, shift state) come to onEvent.
 */
public class VikiScreen {

    /**
     * The constructor adds these panels to the page in field order, header first and the dialog
     * wrapper last. Header and status are hidden on the loader, login and wizard places.
     */
    private final VikiPanel header = new VikiPanel("viki-header");
    private final VikiPanel place = new VikiPanel("viki-place");
    private final VikiPanel status = new VikiPanel("viki-status");
    private final VikiDialogWrapper dialogs = new VikiDialogWrapper();
    /**
     * The purchase the server initialised; shown by the purchase places (sale, refund, ...).
     */
    private VikiPurchase purchase;
    /**
     * Name of the last place the server switched to. It is null until the first ChangePlaceEvent,
     * and then isPurchasePlace gives false, so a purchase initialised earlier is kept but not
     * shown.
     */
    private String placeName;
    /**
     * Set by onEvent; each kind of shift info replaces only its own field, so the counters may be
     * newer than the state. While both are null, showShifts draws only the buttons, offering to
     * open a shift.
     */
    private ShiftInfo shiftInfo;
    private ShiftCountersInfo shiftCounters;
    /**
     * The header's kebab menu, shown on its button.
     */
    private MainMenuTask kebabMenu;

    /**
     * Passes the keys of the on-screen keyboard to the server's keyboard service.
     */
    private final KeyboardClientListener keyboardListener = new KeyboardClientListener() {
        // Each method forwards its key action unchanged and the listener holds no state, so the
        // same instance serves every keyboard the dialog wrapper shows.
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
        RootPanel.get().add(header);
        RootPanel.get().add(place);
        RootPanel.get().add(status);
        RootPanel.get().add(dialogs);
        // The header's task waits on the server until the header exists; the header is ready
        // for titles once it is drawn.
        Server.Header.I.getHeaderTask(this::showHeader);
        // The status labels are built once, when the status task arrives, and from then on follow
        // their properties.
        Server.Status.I.getStatusTask(this::showStatus);
        // Closing the menu hides every dialog, not only the menu, and then tells the server that
        // the menu is hidden.
        dialogs.setOnHideMenu(() -> {
            dialogs.hideAll();
            Server.Menu.I.hide();
        });

        // The registrations returned by addHandler are not kept, so these handlers are never
        // removed and stay for the life of the page.
        SimpleEventBus bus = DialogEventBus.getInstance().getEventBus();
        bus.addHandler(ChangePlaceEvent.TYPE, task -> {
            // Dialogs and the old place are cleared first. The nested task is fired only at the
            // end of this handler, so a dialog it opens is not removed by this hideAll.
            dialogs.hideAll();
            place.clear();
            placeName = task.getPlace();
            // Every name except loader, login and wizard counts as main, including an unknown name
            // or null. For example, "sale" shows the header and status, while "login" hides both.
            boolean main = !"loader".equals(placeName) && !"login".equals(placeName) && !"wizard".equals(placeName);
            header.setVisible(main);
            status.setVisible(main);
            if ("login".equals(placeName)) {
                // The login page is built only inside the callback, once the server hands over the
                // login task.
                Server.Login.I.getTask(login -> {
                    VikiPin pin = new VikiPin(Server.Login.I::pinInput);
                    // Without a fill char from the server, the pin keeps its own.
                    if (login.getFillChar() != null) {
                        pin.setFillChar(login.getFillChar());
                    }
                    MaterialLabel description = new MaterialLabel();
                    PropertyRegistrator.registerTextProperty(description, login.getDescription());
                    // A null pin value is shown as empty text.
                    PropertyRegistrator.registerProperty(login.getPin(), value -> pin.setText(value == null ? "" : value));
                    showPlace(new VikiPanel("viki-login"), description, pin);
                });
            } else if ("wizard".equals(placeName)) {
                // The wizard's pages wait on the server until the wizard place reports it is ready.
                Server.Wizard.I.widgetIsReady();
            } else if ("shifts".equals(placeName)) {
                // Drawn from whatever shift state onEvent has stored so far, which may still be
                // null.
                showShifts();
            } else if (purchase != null && isPurchasePlace(placeName)) {
                // The cached purchase widget is put back as it was left. If no purchase has been
                // initialised yet, the place stays empty until PurchaseInitEvent shows it.
                place.add(purchase);
            }
            // A place change may carry the next task. Its GWT event is fired here, after the place
            // is set up; when createGwtEvent gives null, nothing is fired.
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
            // A null percent shows as 0.
            PropertyRegistrator.registerProperty(task.getPercent(), percent -> progress.setPercent(percent == null ? 0 : percent));
            PropertyRegistrator.registerTextProperty(description, task.getDescription());
            // showPlace adds the logo, the bar and the description to the loader panel in that
            // order, because the first widget is a VikiPanel.
            showPlace(new VikiPanel("viki-loader"), new MaterialImage(VikiResources.INSTANCE.viki_logo()), progress, description);
        });
        // Both settings events build the same page, each with the flag set to true.
        bus.addHandler(ShowSettingsPageEvent.TYPE, task -> showPlace(new VikiSettingsPage(task, true)));
        bus.addHandler(ShowMainSettingsPageEvent.TYPE, task -> showPlace(new VikiSettingsPage(task, true)));
        bus.addHandler(GreetingPageEvent.TYPE, task -> showPlace(new VikiGreetingPage(task)));
        bus.addHandler(FirstStartKabinetPageEvent.TYPE, task -> {
            VikiButton connect = VikiButton.build(task.getConnectAction());
            // Clicks on the connect button send its action together with the task's entity id.
            PropertyRegistrator.registerHandler(connect, (BaseAction) task.getConnectAction(), task.getEntityId());
            showPlace(new VikiPanel("first-start-wizard-wrapper"), new MaterialLabel(task.getInfo().getTitle()),
                    new MaterialLabel(task.getInfo().getDescription()), connect);
        });

        bus.addHandler(PurchaseInitEvent.TYPE, task -> {
            // Each init builds a new purchase widget that replaces the old one, and later position
            // events go to the new widget.
            purchase = new VikiPurchase();
            // A handler factory: for each position id it returns a click handler that selects that
            // position on the server.
            purchase.setPositionHandler(id -> event -> Server.Purchase.I.selectPosition(id));
            purchase.setOnPayHandler(Server.Purchase.I::subTotal);
            purchase.setOnDeferHandler(Server.Purchase.I::defer);
            purchase.setClearHandler(Server.Purchase.I::clearPurchase);
            purchase.setOnAddCustomerHandler(Server.Purchase.I::addCustomer);
            purchase.setOnActivateCardHandler(Server.Purchase.I::activateCard);
            purchase.applyInitTask(task);
            // The purchase is shown at once only when a purchase place is current; otherwise the
            // next change to such a place adds it.
            if (isPurchasePlace(placeName)) {
                showPlace(purchase);
            }
        });
        // Each of these events builds a new dialog widget from its task and hands it to the
        // wrapper.
        bus.addHandler(ShowSimpleDialogEvent.TYPE, task -> dialogs.showDialog(new SimpleDialog(task)));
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
        bus.addHandler(MainMenuEvent.TYPE, task -> {
            // A kebab menu is only stored for the header's dots button, replacing any earlier one;
            // any other menu opens right away.
            if (task.isKebab()) {
                kebabMenu = task;
            } else {
                dialogs.showMenu(task);
            }
        });
        // Every keyboard gets the same listener, so its keys go to the server's keyboard service.
        bus.addHandler(ShowKeyboardEvent.TYPE, task -> dialogs.showKeyboard(task, keyboardListener));
        bus.addHandler(HideKeyboardEvent.TYPE, task -> dialogs.hideKeyboard());
        bus.addHandler(HideAllEvent.TYPE, task -> dialogs.hideAll());
        bus.addHandler(ShowToastEvent.TYPE, task -> MaterialToast.fireToast(task.getInfo().getText()));
    }

    /**
     * The server's events that have no GWT event: position changes of the purchase and the shift
     * state.
     */
    public void onEvent(Event event) {
        // Position events that arrive before the first PurchaseInitEvent are dropped, because
        // purchase is still null.
        if (purchase != null && event instanceof PositionInsertTask) {
            purchase.onInsertPosition((PositionInsertTask) event);
        } else if (purchase != null && event instanceof PositionUpdateTask) {
            purchase.onUpdatePositions((PositionUpdateTask) event);
        } else if (purchase != null && event instanceof PositionDeleteTask) {
            purchase.onDeletePosition((PositionDeleteTask) event);
        } else if (event instanceof ShiftsTask) {
            // Info of any other type leaves both fields unchanged but still redraws the shifts
            // place.
            Object info = ((ShiftsTask) event).getInfo();
            if (info instanceof ShiftInfo) {
                shiftInfo = (ShiftInfo) info;
            } else if (info instanceof ShiftCountersInfo) {
                shiftCounters = (ShiftCountersInfo) info;
            }
            // Shift state is stored even when another place is showing; the view is redrawn only
            // while shifts is the current place.
            if ("shifts".equals(placeName)) {
                showShifts();
            }
        }
    }

    private static boolean isPurchasePlace(String name) {
        // Names of the places that show the purchase; any other name, or null, gives false.
        return "sale".equals(name) || "refund".equals(name) || "refund_by_check".equals(name) || "defer".equals(name)
                || "packaging".equals(name) || "open_tare".equals(name) || "edit_tiles".equals(name);
    }

    /**
     * Header: the menu buttons, tile group tabs and tools run their server actions; the title
     * follows the server.
     */
    private void showHeader(HeaderTask task) {
        MaterialLabel title = new MaterialLabel();
        PropertyRegistrator.registerTextProperty(title, task.getDescription());
        // Each call appends to the header without clearing it. Left to right, the header holds the
        // menu buttons, the title, the tabs and then the tools.
        for (HeaderToolAction action : task.getMenuActions()) {
            header.add(headerLink(task, action));
        }
        header.add(title);
        for (HeaderToolAction action : task.getTabs()) {
            header.add(headerLink(task, action));
        }
        for (HeaderToolAction action : task.getTools()) {
            MaterialLink link = headerLink(task, action);
            // The kebab button has no server action: it opens the kebab menu the header sent.
            if (action.getInfo().getIcon() == ExtendedIconType.DOTS_VERTICAL) {
                // kebabMenu is read at click time, so a menu sent after the header is drawn is
                // still used. With no menu, or with the link disabled, a click does nothing here,
                // but the link also keeps the server handler that headerLink registered.
                link.addClickHandler(event -> {
                    if (kebabMenu != null && link.isEnabled()) {
                        dialogs.showMenu(kebabMenu);
                    }
                });
            }
            header.add(link);
        }
        // Reported only after every link is in place; as the constructor notes, the header is then
        // ready for titles.
        Server.Header.I.widgetIsReady();
    }

    private static MaterialLink headerLink(HeaderTask task, HeaderToolAction action) {
        MaterialLink link = new MaterialLink();
        // A link without an icon stays empty until a caption arrives.
        if (action.getInfo().getIcon() != null) {
            link.setText(action.getInfo().getIcon().getChar());
            link.addStyleName(action.getInfo().getIcon().getCssClass());
        }
        // A caption replaces the icon; none keeps it.
        PropertyRegistrator.registerProperty(action.getCaption(), caption -> {
            // A null or empty caption keeps the current text, so a caption that was set once is
            // not turned back into the icon.
            if (caption != null && !caption.isEmpty()) {
                link.setText(caption);
            }
        });
        PropertyRegistrator.registerEnabledProperty(link, action.getEnabled());
        PropertyRegistrator.registerVisibleProperty(link, action.getVisible());
        // A click sends the action together with the header's entity id.
        PropertyRegistrator.registerHandler(link, action, task.getEntityId());
        return link;
    }

    private void showStatus(StatusTask task) {
        // Four labels in a fixed order: user name, time, info message and alert message. Each
        // label follows its own property.
        for (VikiClientProperty<String> property : new VikiClientProperty[]{task.getUserName(), task.getTime(),
                task.getInfoMessage(), task.getAlertMessage()}) {
            MaterialLabel label = new MaterialLabel();
            PropertyRegistrator.registerTextProperty(label, property);
            status.add(label);
        }
    }

    /**
     * Shifts: the banner, the counters and the shift buttons (the server runs what its shift mode
     * set).
     */
    private void showShifts() {
        // Each call builds a new panel from the stored state and replaces the place content with
        // it.
        VikiPanel shifts = new VikiPanel("viki-shifts");
        if (shiftInfo != null && shiftInfo.getShiftBannerInfo() != null) {
            shifts.add(new VikiBanner(shiftInfo.getShiftBannerInfo(), Server.Shift.I::doBannerAction));
        }
        if (shiftCounters != null && shiftCounters.isVisible()) {
            shifts.add(new MaterialLabel(shiftCounters.getTitle()));
            // Counters are drawn only when they are visible. The amount and the pair of cash
            // operations can each be hidden on their own.
            if (!shiftCounters.isHideAmount()) {
                shifts.add(new VikiShiftDataItem().init("Наличных в кассе", shiftCounters.getAmount()));
            }
            shifts.add(new VikiShiftDataItem().init("Продажи", shiftCounters.getSales()));
            shifts.add(new VikiShiftDataItem().init("Возвраты", shiftCounters.getReturns()));
            if (!shiftCounters.isHideCashOperations()) {
                shifts.add(new VikiShiftDataItem().init("Внесения", shiftCounters.getCashIn()));
                shifts.add(new VikiShiftDataItem().init("Изъятия", shiftCounters.getCashOut()));
            }
        }
        // With no shift info the shift counts as closed, so the open button is shown.
        boolean opened = shiftInfo != null && shiftInfo.isShiftOpened();
        shifts.add(opened ? shiftButton("Закрыть смену", Server.Shift.I::doCloseShift)
                : shiftButton("Открыть смену", Server.Shift.I::doOpenShift));
        // The cash-in and cash-out buttons are shown whatever the shift state.
        shifts.add(shiftButton("Внесение", Server.Shift.I::doCashIn));
        shifts.add(shiftButton("Изъятие", Server.Shift.I::doCashOut));
        showPlace(shifts);
    }

    private static MaterialButton shiftButton(String text, Runnable action) {
        MaterialButton button = new MaterialButton(text);
        // A click runs the server call with no argument and no check on the shift state.
        button.addClickHandler(event -> action.run());
        return button;
    }

    /**
     * Simple dialog: image, caption, description, information and amount in the order the server
     * set them, an optional check box and up to two buttons.
     */
    private static class SimpleDialog extends VikiDialogAbstract<ShowSimpleDialogTask, SimpleDialogInfo> {

        SimpleDialog(ShowSimpleDialogTask task) {
            super(task);
        }

        @Override
        protected void construct() {
            // Widgets are added in code order, but the flex order the server set decides the order
            // on screen.
            SimpleDialogInfo info = task.getInfo();
            DialogImage image = info.getImage();
            // An image with no name is skipped; a named image is looked up by that name in
            // VikiResources.
            if (image != null && image.getName() != null) {
                add(new MaterialImage((ImageResource) VikiResources.INSTANCE.getResource(image.getName())));
            }
            // A text is shown when the info holds it or the task has a property for it. For
            // example, a null caption with a caption property gives an empty label that the
            // property later fills.
            addText(info.getCaption(), task.getCaption(), info.getCaptionOrder(), "caption");
            addText(info.getDescription(), task.getDescription(), info.getDescriptionOrder(), "description");
            addText(info.getInformation(), task.getInformation(), info.getInformationOrder(), "information");
            if (info.getAmount() != null) {
                VikiCurrency amount = new VikiCurrency();
                amount.setValue(info.getAmount());
                amount.setFlexOrder(info.getAmountOrder());
                add(amount);
            }
            VikiClientProperty<Boolean> checked = task.getCheckBox();
            // The check box exists only when the task carries its property. Its value follows the
            // property, and changes are sent with the dialog's entity id and the property's action
            // id.
            if (checked != null) {
                MaterialCheckBox checkBox = new MaterialCheckBox(info.getCheckBoxText());
                PropertyRegistrator.registerValueProperty(checkBox, checked);
                PropertyRegistrator.registerHandler(checkBox, entityId, checked.getActionId());
                add(checkBox);
            }
            VikiPanel footer = new VikiPanel("viki-dialog-footer");
            // Left button first, then right. A button that build returns as null is skipped, so
            // the footer holds zero, one or two buttons.
            for (DialogAction action : new DialogAction[]{task.getLeftAction(), task.getRightAction()}) {
                VikiButton button = VikiButton.build(action);
                if (button != null) {
                    addHandler(button, action);
                    footer.add(button);
                }
            }
            add(footer);
        }

        private void addText(String text, VikiClientProperty<String> property, int order, String style) {
            if (text == null && property == null) {
                return;
            }
            MaterialLabel label = new MaterialLabel(text);
            label.addStyleName(style);
            label.setFlexOrder(order);
            PropertyRegistrator.registerTextProperty(label, property);
            add(label);
        }

        @Override
        protected void stylize() {
            setStyleName("viki-simple-dialog");
            // The style class is a dash followed by the style constant's name in lower case; for
            // example, a constant named INFO gives "-info".
            addStyleName("-" + task.getInfo().getStyle().name().toLowerCase());
        }

        @Override
        protected void registerProperties(ShowSimpleDialogTask task) {
        }
    }

    /**
     * Children are added only when the first widget is a VikiPanel; for any other widget they are
     * ignored. The place is cleared first, so only this widget remains in it.
     */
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
