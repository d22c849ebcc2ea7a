/*
 * Base layout for numeric dialogs: a header whose wrapper block shows captions and the current
 * value, a body, and a footer with a confirm button and an optional switch button. construct
 * builds and nests the widgets, and stylize tags them with CSS classes. registerProperties binds
 * the value label's text to the task input, ties the confirm button's enabled state to the confirm
 * action and attaches its click handler. The footer is built but not added to the dialog here, so
 * a subclass has to place it.
 */
package ru.vallera.viki.gwt.client.ui.dialogs.base;

import gwt.material.design.client.constants.Display;
import gwt.material.design.client.ui.MaterialButton;
import gwt.material.design.client.ui.MaterialLabel;
import gwt.material.design.client.ui.html.Div;
import gwt.material.design.client.ui.html.Label;

import ru.vallera.viki.gwt.client.ui.components.VikiButton;
import ru.vallera.viki.gwt.core.client.dto.BaseNumericInfo;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;
import ru.vallera.viki.gwt.core.client.tasks.ShowBaseNumericDialogTask;

public class VikiDialog<T extends ShowBaseNumericDialogTask<I>, I extends BaseNumericInfo> extends VikiDialogAbstract<T, I> {

    protected MaterialButton operationButton;
    protected MaterialButton switchButton;
    protected Div header;
    protected Div body;
    protected Div footer;
    protected Label topCaption;
    protected Label topDescription;
    protected Label bottomCaption;
    protected MaterialLabel lblValue;
    protected Div wrapperBlock;

    public VikiDialog(T task) {
        super(task);
    }

    @Override
    protected void construct() {

        header = new Div("viki-dialog-header");
        wrapperBlock = new Div("viki-dialog-header-wrapper");
        add(header);
        body = new Div("viki-dialog-numeric-body");
        add(body);
        footer = new Div("viki-dialog-button-wrapper");

        operationButton = VikiButton.build(task.getConfirmAction());
        operationButton.setShadow(1);
        // switchButton is null-checked at every use; when it is null, the footer holds only the
        // confirm button.
        switchButton = VikiButton.build(task.getSwitchAction());
        if (switchButton != null) {
            switchButton.setShadow(1);
        }
        I info = task.getInfo();
        topCaption = new Label(info.getTopCaption());
        // A null top caption or description is hidden rather than shown empty. The bottom caption
        // has no such check and is never hidden here.
        if (info.getTopCaption() == null) {
            topCaption.setDisplay(Display.NONE);
        }
        topDescription = new Label(info.getTopDescription());
        if (info.getTopDescription() == null) {
            topDescription.setDisplay(Display.NONE);
        }
        bottomCaption = new Label(info.getBottomCaption());
        // Shows 0 until registerProperties binds this label to the task input.
        lblValue = new MaterialLabel("0");
        wrapperBlock.add(topCaption);
        wrapperBlock.add(topDescription);
        wrapperBlock.add(bottomCaption);
        wrapperBlock.add(lblValue);
        header.add(wrapperBlock);

        // When present, the switch button comes before the confirm button in the footer.
        if (switchButton != null) {
            footer.add(switchButton);
        }
        footer.add(operationButton);
    }

    @Override
    protected void stylize() {
        setStyleName("viki-dialog-numeric");
        if (switchButton != null) {
            switchButton.addStyleName("viki-dialog-button switch");
        }
        operationButton.addStyleName("viki-dialog-button");
        topCaption.addStyleName("top-caption");
        topDescription.addStyleName("top-description");
        bottomCaption.addStyleName("bottom-caption");
        lblValue.addStyleName("value");
    }

    @Override
    protected void registerProperties(T task) {
        PropertyRegistrator.registerTextProperty(lblValue, task.getInput());
        PropertyRegistrator.registerEnabledProperty(operationButton, task.getConfirmAction().getEnabled());

        addHandler(operationButton, task.getConfirmAction());
    }
}
