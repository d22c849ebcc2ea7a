/*
 * A flat button that asks for confirmation: the first trigger turns it into a raised red button
 * showing the confirmation label, and a second trigger resets it and runs the action. Triggers
 * arrive as VikiScrollEvents, fired either by this button's own click handler or, after
 * activateScrollBehavior, by a scrolling container. Moving the mouse out cancels the pending
 * confirmation.
 */
package ru.vallera.viki.gwt.client.ui.components;

import com.google.gwt.event.shared.HandlerRegistration;

import gwt.material.design.client.constants.ButtonType;
import gwt.material.design.client.constants.Color;
import gwt.material.design.client.ui.MaterialButton;

import ru.vallera.viki.gwt.client.ui.IsVikiScrollWidget;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.custom.VikiScrollEvent;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.custom.VikiScrollHandler;

public class VikiDoubtingButton extends MaterialButton implements IsVikiScrollWidget {

	private boolean doubtingNow;
	private Runnable action;
	private final HandlerRegistration registrator;
	private String baseLabel;
	private String confirmationLabel;

	public VikiDoubtingButton() {
		setStylePrimaryName("viki-clear-purchase");
		stopDoubt();
		// setAction must have been called before a confirmed second trigger, because action.run is
		// called with no null check.
		addVikiScrollHandler(event -> {
			if (doubtingNow) {
				stopDoubt();
				action.run();
			} else {
				startDoubt();
			}
		});
		addMouseOutHandler(event -> stopDoubt());
		// Kept so activateScrollBehavior can remove it; otherwise one click would fire the event
		// both from here and from the container.
		registrator = addClickHandler(event -> fireEvent(new VikiScrollEvent()));
	}
	
	private void startDoubt() {
		// A disabled button never enters the confirming state, so it can never run the action.
		if (isEnabled()) {
			setStyleName("-doubt", true);
			doubtingNow = true;
			setText(confirmationLabel);
			setType(ButtonType.RAISED);
			setBackgroundColor(Color.RED);
		}
	}

	private void stopDoubt() {
		setStyleName("-doubt", false);
		doubtingNow = false;
		setText(baseLabel);
		setType(ButtonType.FLAT);
		setBackgroundColor(Color.TRANSPARENT);
	}
	
	public void setAction(Runnable action) {
		this.action = action;
	}

	public HandlerRegistration addVikiScrollHandler(VikiScrollHandler handler) {
		return addHandler(handler, VikiScrollEvent.TYPE);
	}

	@Override
	public void activateScrollBehavior() {
		registrator.removeHandler();
	}
	
	/**
	 * Keeps the shown text in step with the current state when a label changes while confirming.
	 */
	private void refresh() {
		setText(doubtingNow ? confirmationLabel : baseLabel);
	}

	public void setBaseLabel(String baseLabel) {
		this.baseLabel = baseLabel;
		refresh();
	}

	public void setConfirmationLabel(String confirmationLabel) {
		this.confirmationLabel = confirmationLabel;
		refresh();
	}
}
