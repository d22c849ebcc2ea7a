/*
 * Builds a card-input dialog. construct adds a header, a scroll panel of cards made from the
 * task's items, a keyboard placeholder, and a footer of link-style buttons, one for each non-null
 * left or right action. Each button's caption, visibility and enabled state follow the action's
 * properties. registerProperties toggles a keyboard class on the dialog and its content, and
 * stylize marks the header when a visible close action exists. On attach, the dialog scrolls to
 * the focused card input.
 */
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

public class VikiCardInputDialog extends VikiDialogAbstract<CardInputDialogTask, CardInputDialogInfo> {

	private MaterialLabel header;

	private VikiScrollPanel content;

	private MaterialPanel footer;

	public VikiCardInputDialog(CardInputDialogTask task) {
		super(task);
	}

	@Override
	protected void construct() {
		// Local, but captured by the attach handler below, which queries it later for the focused
		// input.
		CardConstructor constructor = new CardConstructor();
		header = new MaterialLabel(task.getInfo().getHeader());
		add(header);

		content = new VikiScrollPanel();
		footer = new MaterialPanel(new String[] { "__footer" });

		// Null or empty items leave the scroll panel out of the dialog, though it is still created
		// so stylize and the keyboard listener can style it.
		if (task.getItems() != null && task.getItems().size() > 0) {
			for (int i = 0; i < task.getItems().size(); i++) {
				CardReflex cardReflex = task.getItems().get(i);
				content.add(constructor.createCard(cardReflex, task.getEntityId()));
			}
			add(content);
		}

		MaterialPanel kbHolder = new MaterialPanel(new String[] { "__kb-holder" });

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
		// The label and colours come from the action's info, and its skin style names are mapped
		// to material colours.
		MaterialLink button = new MaterialLink(action.getInfo().getText());
		button.setWaves(WavesType.DEFAULT);
		button.addStyleName("viki-dialog-input-button");
		button.setBackgroundColor(Color.fromStyleName(action.getInfo().getSkin().getBackground()));
		button.setTextColor(Color.fromStyleName(action.getInfo().getSkin().getText()));

		footer.add(button);

		// After that, caption, visibility and enabled state follow the action's live properties.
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

		// The header gets -with-close only when a close action exists and its visible property is
		// true; otherwise the class is removed.
		if (task.getCloseAction() != null && task.getCloseAction().getVisible().getValue()) {
			header.addStyleName("-with-close");
		} else {
			header.removeStyleName("-with-close");
		}

	}

	@Override
	public boolean isNewCardInput() {
		// True only for the style edit-customer; calling equals on the literal gives false for a
		// null style.
		String addStyle = task.getInfo().getAdditionalStyle();
		return "edit-customer".equals(addStyle);
	}

	@Override
	protected void registerProperties(CardInputDialogTask task) {
		// The dialog and its content gain or lose __with-keyboard together each time the keyboard
		// flag changes.
		PropertyRegistrator.registerProperty(task.getKeyboardShown(), shown -> {
			setStyleName("__with-keyboard", shown);
			content.setStyleName("__with-keyboard", shown);
		});

	}
}
