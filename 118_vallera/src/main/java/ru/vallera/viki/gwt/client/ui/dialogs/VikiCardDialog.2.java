package ru.vallera.viki.gwt.client.ui.dialogs;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.user.client.ui.IsWidget;

import gwt.material.design.client.ui.MaterialLabel;
import gwt.material.design.client.ui.MaterialPanel;

import ru.vallera.viki.gwt.client.ui.card.VikiCardInputBase;
import ru.vallera.viki.gwt.client.ui.components.VikiButton;
import ru.vallera.viki.gwt.client.ui.components.VikiScrollPanel;
import ru.vallera.viki.gwt.client.ui.dialogs.base.VikiDialogAbstract;
import ru.vallera.viki.gwt.client.utils.CardConstructor;
import ru.vallera.viki.gwt.client.utils.GwtUtils;
import ru.vallera.viki.gwt.core.client.card.CardReflex;
import ru.vallera.viki.gwt.core.client.dialogs.simple.DialogAction;
import ru.vallera.viki.gwt.core.client.dto.CardDialogInfo;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;
import ru.vallera.viki.gwt.core.client.tasks.CardDialogTask;

/**
 * Card dialog.
 */
public class VikiCardDialog extends VikiDialogAbstract<CardDialogTask, CardDialogInfo> {
    /** Хедер */
    private MaterialLabel header;
    /** Дополнительный хедер */
    private MaterialLabel additionalHeader;
    /** Контент. */
    private VikiScrollPanel content;
    /** Футер с кнопками. */
    private MaterialPanel footer;
    /** Контейнер для виртуальной клавиатуры. */
    private MaterialPanel kbHolder;
    /**
     * Kept as a field because the attach handler later asks it for the focused item.
     */
    private CardConstructor constructor;
    private MaterialPanel headerContainer;

    /**
     * GWT Constructor for LOCKED dialog.
     *
     * @param task Task to display.
     */
    public VikiCardDialog(CardDialogTask task) {
        super(task);
    }

    @Override
    protected void construct() {
        constructor = new CardConstructor();
        headerContainer = new MaterialPanel();
        header = new MaterialLabel(task.getInfo().getHeader());
        additionalHeader = new MaterialLabel(task.getInfo().getAdditionalHeader());
        content = new VikiScrollPanel();
        footer = new MaterialPanel();

        headerContainer.add(header);
        headerContainer.add(additionalHeader);
        add(headerContainer);

        // The content panel is attached only when there are items. stylize still styles it either
        // way.
        if (task.getItems() != null && task.getItems().size() > 0) {
            for (CardReflex cardReflex : task.getItems()) {
                IsWidget card = constructor.createCard(cardReflex, task.getEntityId());
                if (card == null) {
                    // Не создалась карта. То ли ошибка в коде, то ли новенькая, а веб ГУИ ещё старый.
                    continue;
                }
                content.add(card);
            }
            add(content);
        }

        // Always attached. registerProperties ties its visibility to the task's keyboard flag.
        kbHolder = new MaterialPanel();
        add(kbHolder);

        // Left is added before right, so it comes first in the footer. Null actions add nothing.
        addFooterButton(task.getLeftAction());
        addFooterButton(task.getRightAction());

        // The footer is attached only if at least one action produced a button.
        if (footer.getChildren().size() > 0) {
            add(footer);
        }

        addAttachHandler(event -> {
            if (event.isAttached()) {
                // Deferred so the dialog is laid out before the focused card is scrolled into
                // view.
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

        VikiButton button = VikiButton.build(action);
        footer.add(button);
        addHandler(button, action);

        // Only the button added first ever receives "-alone". Adding a second button does not
        // remove it.
        if (footer.getWidgetCount() == 1) {
            footer.getWidget(0).addStyleName("-alone");
        }
    }

    @Override
    protected void stylize() {
        setStyleName("viki-card-dialog");

        if (task.getInfo().getAdditionalStyle() != null) {
            addStyleName(task.getInfo().getAdditionalStyle());
        }

        headerContainer.addStyleName("__header-container");
        header.addStyleName("__header");
        additionalHeader.addStyleName("__additional-header");
        // The "empty" class is on only while the additional header text is empty.
        additionalHeader.setStyleName("empty", GwtUtils.isEmpty(additionalHeader.getText()));
        content.addStyleName("__content");
        footer.addStyleName("__footer");
        kbHolder.addStyleName("__kb-holder");
    }

    @Override
    protected void registerProperties(CardDialogTask task) {
        PropertyRegistrator.registerVisibleProperty(kbHolder, task.getKeyboardShown());
    }
}
