/*
 * Builds a payment dialog from a ShowPaymentDialogTask. construct() lays out a header (purchase
 * total and already-paid on the left, to-pay and cash-in on the right), a column of quick-amount
 * note buttons, and a numpad beside four payment buttons. registerProperties() binds the labels to
 * task properties so later changes reach the screen, and wires each payment action to its button
 * or hides that button when the action is null. The numpad and the note buttons share the
 * singleton VikiNumpadClientBus and entityId, and the notes send their amount through onSelectPar.
 * stylize() only adds CSS classes to controls that construct() assigned, so it needs construct()
 * to have run first.
 */
package ru.vallera.viki.gwt.client.ui.dialogs;

import gwt.material.design.client.constants.ButtonType;
import gwt.material.design.client.constants.WavesType;
import gwt.material.design.client.ui.MaterialButton;
import gwt.material.design.client.ui.MaterialLabel;
import gwt.material.design.client.ui.html.Div;

import ru.vallera.viki.gwt.client.ui.components.VikiButton;
import ru.vallera.viki.gwt.client.ui.dialogs.base.VikiDialogAbstract;
import ru.vallera.viki.gwt.client.ui.keyboard.VikiNumpad;
import ru.vallera.viki.gwt.core.client.dialogs.simple.DialogAction;
import ru.vallera.viki.gwt.core.client.dto.ExtendedIconType;
import ru.vallera.viki.gwt.core.client.dto.PaymentDialogInfo;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;
import ru.vallera.viki.gwt.core.client.properties.VikiNumpadClientBus;
import ru.vallera.viki.gwt.core.client.tasks.ShowPaymentDialogTask;

/**
 * This component represents dialog for cash input during payment operation.
 * It consists of numpad for input value, buttons with different kind of payments and button to do cash payment.
 */
public class VikiDialogPayment extends VikiDialogAbstract<ShowPaymentDialogTask, PaymentDialogInfo> {

    // controls
    private MaterialLabel cashInCaption;
    private MaterialLabel sumToPayCaption;
    private MaterialLabel cashInValue;
    private MaterialLabel sumToPayValue;
    private MaterialButton bankPaymentButton;
    private MaterialButton barterPaymentButton;
    private MaterialButton internetPaymentButton;
    private MaterialButton cashPaymentButton;
    /**
     * Shared by the numpad and the note click handlers. The handlers read this field when clicked,
     * not when they are created.
     */
    private VikiNumpadClientBus eventBus;
    private MaterialLabel sumTotalCaption;
    private MaterialLabel sumTotalValue;
    private MaterialLabel alreadyPayCaption;
    private MaterialLabel alreadyPayValue;
    /**
     * Kept as a field because registerProperties hides or shows the whole left header, depending
     * on whether the already-paid sum is null.
     */
    private Div headerLeft;

    /**
     * Constructs VikiDialogPayment
     * @param anEvent the task to execute considering GWT processing model
     */
    public VikiDialogPayment(ShowPaymentDialogTask anEvent) {
        super(anEvent);
    }

    @Override
    protected void construct() {
        Div header = new Div("viki-dialog-header");
        headerLeft = new Div("viki-dialog-header-left");
        Div headerRight = new Div("viki-dialog-header-right");

        Div body = new Div("viki-dialog-numeric-body");
        Div fastNotes = new Div("viki-dialog-fast-notes");
        Div buttonWrapper = new Div("viki-dialog-button-wrapper");

        Div numpadWrapper = new Div("viki-dialog-numpad-wrapper");

        // The three alternative-payment buttons are icon-only buttons created here. The cash
        // button is built from the task's cash action by VikiButton.
        bankPaymentButton = createButton(ExtendedIconType.CREDIT_CARD_OUTLINE);
        barterPaymentButton = createButton(ExtendedIconType.SWAP_HORIZONTAL);
        internetPaymentButton = createButton(ExtendedIconType.QRCODE);
        cashPaymentButton = VikiButton.build(task.getCashPayAction());

        // The initial texts are read from the current property values. registerProperties later
        // keeps these labels in sync.
        sumToPayCaption = new MaterialLabel(task.getToPayCaption().getValue());
        sumToPayValue = new MaterialLabel(task.getToPaySum().getValue());

        // The caption and the purchase sum come from the task info cast to PaymentDialogInfo. The
        // cash-in label starts at "0" until the input property updates it.
        cashInCaption = new MaterialLabel(((PaymentDialogInfo) task.getInfo()).getText());
        cashInValue = new MaterialLabel("0");

        headerRight.add(sumToPayCaption);
        headerRight.add(sumToPayValue);
        headerRight.add(cashInCaption);
        headerRight.add(cashInValue);

        sumTotalCaption = new MaterialLabel(task.getTotalCaption().getValue());
        // sumTotalValue is set only here and is not registered in registerProperties, so it keeps
        // the purchase sum it had at construction.
        sumTotalValue = new MaterialLabel(((PaymentDialogInfo) task.getInfo()).getPurchaseSum());

        alreadyPayCaption = new MaterialLabel(task.getAlreadyPayCaption().getValue());
        alreadyPayValue = new MaterialLabel(task.getAlreadyPaySum().getValue());

        headerLeft.add(sumTotalCaption);
        headerLeft.add(sumTotalValue);
        headerLeft.add(alreadyPayCaption);
        headerLeft.add(alreadyPayValue);

        // The numpad gets the same bus and entityId that the note buttons use, so both publish
        // under the same id.
        eventBus = VikiNumpadClientBus.getInstance();
        VikiNumpad numpad = new VikiNumpad(eventBus, entityId);

        fillFastNotes(fastNotes, task);

        header.add(headerLeft);
        header.add(headerRight);

        // The order of adding sets the on-screen order: barter, internet, bank, then cash.
        buttonWrapper.add(barterPaymentButton);
        buttonWrapper.add(internetPaymentButton);
        buttonWrapper.add(bankPaymentButton);
        buttonWrapper.add(cashPaymentButton);

        numpadWrapper.add(numpad);
        numpadWrapper.add(buttonWrapper);

        body.add(fastNotes);
        body.add(numpadWrapper);

        add(header);
        add(body);
    }

    /**
     * Adds "material-icons" plus the icon's CSS class, then a family class chosen by prefix. A
     * class starting "viki-" adds "viki", one starting "mdi-" adds "mdi", and any other prefix
     * adds neither.
     */
    private MaterialButton createButton(ExtendedIconType icon) {
        MaterialButton button = new MaterialButton();
        button.addStyleName("material-icons " + icon.getCssClass());
        if (icon.getCssClass().startsWith("viki-")) {
            button.addStyleName("viki");
        } else if (icon.getCssClass().startsWith("mdi-")) {
            button.addStyleName("mdi");
        }
        return button;
    }

    @Override
    protected void registerProperties(ShowPaymentDialogTask task) {
        PropertyRegistrator.registerTextProperty(sumToPayCaption, task.getToPayCaption());
        PropertyRegistrator.registerTextProperty(sumToPayValue, task.getToPaySum());
        PropertyRegistrator.registerTextProperty(cashInValue, task.getInput());
        PropertyRegistrator.registerTextProperty(sumTotalCaption, task.getTotalCaption());
        PropertyRegistrator.registerTextProperty(alreadyPayCaption, task.getAlreadyPayCaption());
        // A custom handler is used here instead of a text binding because, besides the text, it
        // hides the whole left header (total and already-paid) when the value is null.
        PropertyRegistrator.registerProperty(task.getAlreadyPaySum(), value -> {
            String text = (String) value;
            alreadyPayValue.setText(text);
            headerLeft.setVisible(text != null);
        });

        registerPaymentAction(task.getCashPayAction(), cashPaymentButton);
        registerPaymentAction(task.getBankPayAction(), bankPaymentButton);
        registerPaymentAction(task.getBarterPayAction(), barterPaymentButton);
        registerPaymentAction(task.getInternetPayAction(), internetPaymentButton);
    }

    /**
     * A null action means that kind of payment is not offered: the button is hidden and gets no
     * handler. Otherwise the button's enabled state follows the action's enabled property, and
     * clicks are routed through addHandler.
     */
    private void registerPaymentAction(DialogAction action, MaterialButton button) {
        if (action == null) {
            button.setVisible(false);
        } else {
            PropertyRegistrator.registerEnabledProperty(button, action.getEnabled());
            addHandler(button, action);
        }
    }

    private void fillFastNotes(Div container, ShowPaymentDialogTask task) {
        // The "no change" note sends the to-pay sum read at click time, so it reflects any later
        // update of that property.
        MaterialButton noteWOChange = createNote("БЕЗ СДАЧИ");
        noteWOChange.addStyleName("wo-change");
        noteWOChange.addClickHandler(event -> eventBus.onSelectPar(entityId, task.getToPaySum().getValue()));
        container.add(noteWOChange);

        PaymentDialogInfo info = (PaymentDialogInfo) task.getInfo();
        // Each entry of the info's notes becomes a "+value" button. For example, an entry 500
        // gives the caption "+500" and sends "500" on the bus. An empty array leaves only the
        // no-change button.
        for (int i = 0; i < info.getNotes().length; i++) {
            String value = String.valueOf(info.getNotes()[i]);
            MaterialButton note = createNote("+" + value);
            registerNote(note, value);
            container.add(note);
        }
    }

    /**
     * Flat, grey, wave-effect button shared by every quick-amount note.
     */
    private MaterialButton createNote(String caption) {
        MaterialButton result = new MaterialButton(ButtonType.FLAT);

        result.setText(caption);
        result.addStyleName("note grey lighten-3");
        result.setWaves(WavesType.DEFAULT);
        return result;
    }

    /**
     * The text is captured once when the note is created and is sent unchanged on each click.
     */
    private void registerNote(MaterialButton par, String text) {
        par.addClickHandler(event -> eventBus.onSelectPar(entityId, text));
    }

    @Override
    protected void stylize() {
        // setStyleName replaces the dialog root's existing style names. The child controls below
        // use addStyleName, which appends.
        setStyleName("viki-dialog-payment");
        bankPaymentButton.addStyleName("viki-dialog-bank-payment z-depth-1 white");
        barterPaymentButton.addStyleName("viki-dialog-barter-payment z-depth-1 white");
        internetPaymentButton.addStyleName("viki-dialog-internet-payment z-depth-1 white");
        // The cash button is the only payment button without the "white" class.
        cashPaymentButton.addStyleName("viki-dialog-cash-payment z-depth-1");

        sumToPayCaption.addStyleName("top-caption");
        sumToPayValue.addStyleName("top-description");

        cashInCaption.addStyleName("bottom-caption");
        cashInValue.addStyleName("value");

        sumTotalCaption.addStyleName("top-caption");
        sumTotalValue.addStyleName("top-description");

        alreadyPayCaption.addStyleName("bottom-caption");
        alreadyPayValue.addStyleName("value");
    }
}
