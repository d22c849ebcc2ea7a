/*
 * Builds a card dialog from a CardDialogTask. construct lays out a header block, a scrollable
 * panel of cards that CardConstructor makes from the task's items, a keyboard placeholder, and a
 * footer of up to two action buttons. stylize then adds CSS classes to those same widgets, so it
 * relies on construct having filled the fields first. registerProperties ties the placeholder's
 * visibility to the task's keyboard flag. Once attached, the dialog scrolls to the card input that
 * the constructor reports as focused.
 */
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

public class VikiCardDialog extends VikiDialogAbstract<CardDialogTask, CardDialogInfo> {

	private MaterialLabel header;

	private MaterialLabel additionalHeader;

	private VikiScrollPanel content;

	private MaterialPanel footer;

	private MaterialPanel kbHolder;

	/**
	 * Kept as a field because the attach handler asks it for the focused input after construction
	 * has finished.
	 */
	private CardConstructor constructor;

	private MaterialPanel headerContainer;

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
		// With null or empty items the scroll panel is never added, and cards for which the
		// constructor returns null are skipped.
		if (task.getItems() != null && task.getItems().size() > 0) {
			for (CardReflex cardReflex : task.getItems()) {
				IsWidget card = constructor.createCard(cardReflex, task.getEntityId());
				if (card != null) {
					content.add(card);
				}
			}
			add(content);
		}

		kbHolder = new MaterialPanel();

		add(kbHolder);
		addFooterButton(task.getLeftAction());
		addFooterButton(task.getRightAction());

		// The footer is added only when at least one of the two actions was non-null.
		if (footer.getChildren().size() > 0) {
			add(footer);
		}

		addAttachHandler(event -> {
			if (event.isAttached()) {
				// Deferred so the scroll happens after the browser has laid out the newly attached
				// widgets.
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

		// Checked after each add: with a left action the left button gets -alone, and with only a
		// right action that button gets it instead.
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
		// Adds the empty class when the additional header text is empty and removes it otherwise.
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
