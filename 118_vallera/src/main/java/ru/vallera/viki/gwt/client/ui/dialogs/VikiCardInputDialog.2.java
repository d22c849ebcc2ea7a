package ru.vallera.viki.gwt.client.ui.dialogs;

import com.google.gwt.core.client.Scheduler;

import gwt.material.design.client.constants.Color;
import gwt.material.design.client.constants.WavesType;
import gwt.material.design.client.ui.MaterialLabel;
import gwt.material.design.client.ui.MaterialLink;
import gwt.material.design.client.ui.MaterialPanel;

import ru.vallera.viki.gwt.client.ui.card.VikiCardInputBase;
import ru.vallera.viki.gwt.client.ui.components.VikiScrollPanel;
import ru.vallera.viki.gwt.client.ui.dialogs.base.VikiDialogAbstract;
import ru.vallera.viki.gwt.client.utils.CardConstructor;
import ru.vallera.viki.gwt.core.client.card.CardReflex;
import ru.vallera.viki.gwt.core.client.dialogs.simple.DialogAction;
import ru.vallera.viki.gwt.core.client.dto.CardInputDialogInfo;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;
import ru.vallera.viki.gwt.core.client.tasks.CardInputDialogTask;

/**
 * Dialog of card input items with up to two footer links coloured from each action's skin.
 */
public class VikiCardInputDialog extends VikiDialogAbstract<CardInputDialogTask, CardInputDialogInfo> {


    private MaterialLabel header;
    private VikiScrollPanel content;
    private MaterialPanel footer;

    /**
     * GWT Constructor for LOCKED dialog.
     *
     * @param task Task to display.
     */
    public VikiCardInputDialog(CardInputDialogTask task) {
        super(task);
    }

    @Override
    protected void construct() {
        // A local is enough because only the attach handler below reads it, through the lambda.
        CardConstructor constructor = new CardConstructor();
        header = new MaterialLabel(task.getInfo().getHeader());
        add(header);
        content = new VikiScrollPanel();
        footer = new MaterialPanel("__footer");
        if (task.getItems() != null && task.getItems().size() > 0) {
            for (int i = 0; i < task.getItems().size(); i++) {
                CardReflex<?> cardReflex = task.getItems().get(i);
                content.add(constructor.createCard(cardReflex, task.getEntityId()));
            }
            add(content);
        }


        // No visibility is bound to this holder. Keyboard state instead shows as "__with-keyboard"
        // classes set in registerProperties.
        MaterialPanel kbHolder = new MaterialPanel("__kb-holder");
        add(kbHolder);

        addFooterButton(task.getLeftAction());
        addFooterButton(task.getRightAction());

        if (footer.getChildren().size() > 0) {
            add(footer);
        }

        addAttachHandler(event -> {
            if (event.isAttached()) {
                Scheduler.get().scheduleDeferred(() -> {
                    VikiCardInputBase<?> focusedItem = constructor.getFocusedItem();
                    if (focusedItem != null) {
                        focusedItem.scrollTo();
                    }
                });

            }
        });
    }

    private void addFooterButton(DialogAction action) {
        if (action == null) {
            return;
        }

        // Starts with the info text. The caption property registered below then drives the text.
        MaterialLink button = new MaterialLink(action.getInfo().getText());
        button.setWaves(WavesType.DEFAULT);
        button.addStyleName("viki-dialog-input-button");
        button.setBackgroundColor(Color.fromStyleName(action.getInfo().getSkin().getBackground()));
        button.setTextColor(Color.fromStyleName(action.getInfo().getSkin().getText()));
        footer.add(button);

        // Text, visibility and enabled state follow the action's properties after creation.
        PropertyRegistrator.registerTextProperty(button, action.getCaption());
        PropertyRegistrator.registerVisibleProperty(button, action.getVisible());
        PropertyRegistrator.registerEnabledProperty(button, action.getEnabled());
        addHandler(button, action);
    }

    @Override
    protected void stylize() {
        setStyleName("viki-card-input-dialog");

        if (task.getInfo().getAdditionalStyle() != null) {
            addStyleName(task.getInfo().getAdditionalStyle());
        }

        header.addStyleName("__header");
        content.addStyleName("__content");
        // The close action's visibility is read once, at stylize time, so "-with-close" does not
        // follow later changes.
        if (task.getCloseAction() != null && task.getCloseAction().getVisible().getValue()) {
            header.addStyleName("-with-close");
        } else {
            header.removeStyleName("-with-close");
        }
    }

    @Override
    public boolean isNewCardInput() {
        String addStyle = task.getInfo().getAdditionalStyle();
        // Called on the literal, so a null additional style gives false.
        return "edit-customer".equals(addStyle);
    }

    @Override
    protected void registerProperties(CardInputDialogTask task) {
        PropertyRegistrator.registerProperty(task.getKeyboardShown(), value -> {
            Boolean shown = (Boolean) value;

            // Dialog and content get the class together so both restyle when the keyboard shows.
            setStyleName("__with-keyboard", shown);
            content.setStyleName("__with-keyboard", shown);
        });
    }
}
