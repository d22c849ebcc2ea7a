/*
 * Builds a text-entry dialog from a ShowInputDialogTask: a body with an input field and a message
 * label, and a footer with close and confirm links wired to the task's actions. construct creates
 * the widgets, and stylize adds CSS classes to them, so stylize needs construct to have run first.
 * registerProperties binds the confirm link's enabled state and the message label to task
 * properties, so both follow later changes.
 */
package ru.vallera.viki.gwt.client.ui.dialogs;

import gwt.material.design.client.constants.WavesType;
import gwt.material.design.client.ui.MaterialLabel;
import gwt.material.design.client.ui.MaterialLink;
import gwt.material.design.client.ui.html.Div;

import ru.vallera.viki.gwt.client.ui.components.VikiInputField;
import ru.vallera.viki.gwt.client.ui.components.VikiPasswordField;
import ru.vallera.viki.gwt.client.ui.dialogs.base.VikiDialogAbstract;
import ru.vallera.viki.gwt.core.client.dto.InputDialogInfo;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;
import ru.vallera.viki.gwt.core.client.tasks.ShowInputDialogTask;

public class VikiInputDialog extends VikiDialogAbstract<ShowInputDialogTask, InputDialogInfo> {

    private VikiInputField inputField;
    private MaterialLink leftButton;
    private MaterialLink rightButton;
    private MaterialLabel forbiddenLabel;

    public VikiInputDialog(ShowInputDialogTask task) {
        super(task);
    }

    @Override
    protected void stylize() {
        setStyleName("viki-dialog-input");
        if (task.getInfo().getAdditionalStyle() != null) {
            addStyleName(task.getInfo().getAdditionalStyle());
        }
        inputField.addStyleName("viki-dialog-input-field");
        leftButton.addStyleName("viki-dialog-input-button");
        rightButton.addStyleName("viki-dialog-input-button");
        forbiddenLabel.addStyleName("viki-input-dialog-forbidden");
    }

    @Override
    protected void construct() {
        leftButton = new MaterialLink(task.getCloseAction().getInfo().getText());
        leftButton.setWaves(WavesType.DEFAULT);
        rightButton = new MaterialLink(task.getConfirmAction().getInfo().getText());
        rightButton.setWaves(WavesType.DEFAULT);
        // A task with a hide action gets a password field, which also receives the task itself.
        // Without a hide action, a plain input field is used. Both fields take the task's input
        // and placeholder.
        inputField = task.getHideAction() != null
                ? new VikiPasswordField(task.getInput(), task.getInfo().getPlaceholder(), task)
                : new VikiInputField(task.getInput(), task.getInfo().getPlaceholder());
        // Starts with the forbidden property's current value; the binding in registerProperties
        // keeps the label in step after that.
        forbiddenLabel = new MaterialLabel(task.getForbidden().getValue());
        Div body = new Div("viki-dialog-input-body");
        Div footer = new Div("viki-dialog-input-footer");
        body.add(inputField);
        body.add(forbiddenLabel);
        footer.add(leftButton);
        footer.add(rightButton);
        add(body);
        add(footer);
        addHandler(leftButton, task.getCloseAction());
        addHandler(rightButton, task.getConfirmAction());
    }

    @Override
    protected void registerProperties(ShowInputDialogTask task) {
        PropertyRegistrator.registerEnabledProperty(rightButton, task.getConfirmAction().getEnabled());
        PropertyRegistrator.registerProperty(task.getForbidden(), value -> {
            // The forbidden class is present only while the value is non-null, and the label text
            // is set to the value in either case.
            forbiddenLabel.setStyleName("forbidden", value != null);
            forbiddenLabel.setText(value);
        });
    }
}
