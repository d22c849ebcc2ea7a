/*
 * Builds a selection dialog from a ShowSelectBoxTask: an optional header, a scrollable body with
 * one settings row per action, and a footer with close (left) and confirm (right) buttons. Each
 * row type is chosen from the action's class and, for boolean actions, its BooleanSettingsType.
 * construct must run before stylize and registerProperties, because both of them dereference the
 * header and button fields it creates. A button counts as present only when its action has info
 * with non-null text, and the same test drives both the footer layout and the button's enabled
 * binding.
 */
package ru.vallera.viki.gwt.client.ui;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.DomEvent;

import gwt.material.design.client.constants.WavesType;
import gwt.material.design.client.ui.MaterialLabel;
import gwt.material.design.client.ui.MaterialLink;
import gwt.material.design.client.ui.html.Div;

import ru.vallera.viki.gwt.client.ui.components.VikiCheckBoxSettingsItem;
import ru.vallera.viki.gwt.client.ui.components.VikiRadioButtonSettingsItem;
import ru.vallera.viki.gwt.client.ui.components.VikiScrollPanel;
import ru.vallera.viki.gwt.client.ui.components.VikiSwitcherSettingItem;
import ru.vallera.viki.gwt.client.ui.dialogs.base.VikiDialogAbstract;
import ru.vallera.viki.gwt.core.client.dialogs.base.DialogEventBus;
import ru.vallera.viki.gwt.core.client.dialogs.simple.BooleanSettingsAction;
import ru.vallera.viki.gwt.core.client.dialogs.simple.DialogAction;
import ru.vallera.viki.gwt.core.client.dto.BooleanSettingsType;
import ru.vallera.viki.gwt.core.client.dto.SelectBoxInfo;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;
import ru.vallera.viki.gwt.core.client.settings.BaseSettingsAction;
import ru.vallera.viki.gwt.core.client.settings.RunnableSettingsAction;
import ru.vallera.viki.gwt.core.client.tasks.ShowSelectBoxTask;

public class VikiSelectBox extends VikiDialogAbstract<ShowSelectBoxTask, SelectBoxInfo> implements IsOutClickClose {

    /**
     * Always created, but attached only when the task has header text; stylize still styles it
     * either way.
     */
    private MaterialLabel header;
    private MaterialLink leftButton;
    private MaterialLink rightButton;


    public VikiSelectBox(ShowSelectBoxTask task) {
        super(task);
        addDomHandler(DomEvent::stopPropagation, ClickEvent.getType());
    }

    @Override
    protected void stylize() {
        setStyleName("viki-select-box z-depth-2");

        header.setStyleName("header");

        leftButton.addStyleName("viki-dialog-input-button");
        rightButton.addStyleName("viki-dialog-input-button");
    }

    @Override
    protected void construct() {
        // Both buttons are created even if they are never added, so stylize can style them without
        // null checks.
        leftButton = new MaterialLink();
        leftButton.setWaves(WavesType.DEFAULT);

        rightButton = new MaterialLink();
        rightButton.setWaves(WavesType.DEFAULT);

        final VikiScrollPanel scrollPane = new VikiScrollPanel();

        VikiBaseSettingsItem btn;
        for (BaseSettingsAction action : task.getActions()) {
            // Boolean actions map by type: CHECKBOX gives a checkbox, TOGGLE gives a switcher, and
            // any other type, including null, gives a radio button. Runnable actions get a
            // clickable row, and all other actions get a plain base row.
            if (action instanceof BooleanSettingsAction) {
                BooleanSettingsAction bAction = (BooleanSettingsAction) action;
                if (bAction.getType() == BooleanSettingsType.CHECKBOX) {
                    btn = new VikiCheckBoxSettingsItem(bAction);
                } else if (bAction.getType() == BooleanSettingsType.TOGGLE) {
                    btn = new VikiSwitcherSettingItem(bAction);
                } else {
                    btn = new VikiRadioButtonSettingsItem(bAction);
                }
            } else if (action instanceof RunnableSettingsAction) {
                btn = new VikiRunnableSettingsItem(action, task.getEntityId());
            } else {
                btn = new VikiBaseSettingsItem(action);
            }
            scrollPane.add(btn);
        }

        final String headerText = task.getInfo().getHeader();
        header = new MaterialLabel();
        if (headerText != null) {
            header.setText(headerText);
            add(header);
        }

        final Div body = new Div("viki-dialog-input-body");
        body.add(scrollPane.asWidget());
        add(body);

        final Div footer = new Div("viki-dialog-input-footer");
        // Each button is added and wired only when its action passes isActionExists.
        if (isActionExists(task.getCloseAction())) {
            leftButton.setText(task.getCloseAction().getInfo().getText());
            footer.add(leftButton);
            addHandler(leftButton, task.getCloseAction());
        }
        if (isActionExists(task.getConfirmAction())) {
            rightButton.setText(task.getConfirmAction().getInfo().getText());
            footer.add(rightButton);
            addHandler(rightButton, task.getConfirmAction());
        }
        // The footer is attached only if at least one button went into it.
        if (footer.getWidgetCount() > 0) {
            add(footer);
        }
    }

    @Override
    protected void registerProperties(ShowSelectBoxTask task) {
        // The enabled bindings use the same existence test as construct, so only buttons that were
        // actually added get bound.
        if (isActionExists(task.getCloseAction())) {
            PropertyRegistrator.registerEnabledProperty(leftButton, task.getCloseAction().getEnabled());
        }
        if (isActionExists(task.getConfirmAction())) {
            PropertyRegistrator.registerEnabledProperty(rightButton, task.getConfirmAction().getEnabled());
        }
    }

    @Override
    public void fireEventClose() {
        // This checks only for a non-null close action, not isActionExists, so an action without
        // text still sends its action id for this entityId on the DialogEventBus.
        if (task.getCloseAction() != null) {
            DialogEventBus.getInstance().onDialogEvent(entityId, task.getCloseAction().getActionId());
        }
    }

    @Override
    public boolean isCloseVisible() {
        return isActionExists(task.getCloseAction());
    }

    /**
     * True only when the action, its info and the info text are all non-null. For example, an
     * action whose info text is null returns false and gets no button, whereas an empty string
     * returns true.
     */
    private boolean isActionExists(DialogAction action) {
        return action != null && action.getInfo() != null && action.getInfo().getText() != null;
    }
}
