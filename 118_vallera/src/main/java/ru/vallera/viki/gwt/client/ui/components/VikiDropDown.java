/*
 * A dropdown whose list is scrolled by dragging with the mouse, and which tells a tap from a drag.
 * Mouse-down records the starting scroll offset and pointer position, and mouse-move scrolls by
 * the pointer's offset until mouse-up. Any drag of 10 pixels or more clears canAction for the rest
 * of that press. Item clicks and the VikiScrollEvents sent to scroll-aware children only go
 * through while canAction is still set.
 */
package ru.vallera.viki.gwt.client.ui.components;

import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Widget;

import gwt.material.design.client.base.MaterialWidget;
import gwt.material.design.client.ui.MaterialDropDown;
import gwt.material.design.client.ui.html.ListItem;

import ru.vallera.viki.gwt.client.ui.IsVikiScrollWidget;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.custom.VikiScrollEvent;

public class VikiDropDown extends MaterialDropDown implements MouseDownHandler, MouseUpHandler, MouseMoveHandler {

	/**
	 * Vertical movement, in pixels, at which a press counts as a drag instead of a tap.
	 */
	private static final int MAXIMUM_MOVED_PIXELS_FOR_ACTION = 10;

	private int from;
	private int fromY;
	private boolean nowScrollable;
	private int lastY;
	/**
	 * The child that first received mouse-down in the current press; it is cleared on every
	 * mouse-up of a scroll-aware child.
	 */
	private Object readyToActionChild;
	private boolean canAction;

	public VikiDropDown(Element activatorElement) {
		super(activatorElement);
		addStyleName("viki-scroll-panel");
		addMouseUpHandler(this);
		addMouseDownHandler(this);
		addMouseMoveHandler(this);
	}

	/**
	 * Item clicks after a drag are stopped instead of selecting the item.
	 */
	protected void registerDropdownItemHandlers() {
		getChildren().forEach(w -> {
			if (w instanceof ListItem) {
				ListItem item = (ListItem)w;
				if (item.getWidgetCount() > 0 && item.getWidget(0) instanceof MaterialWidget) {
					MaterialWidget child = (MaterialWidget)item.getWidget(0);
					registerHandler(child.addDomHandler((ClickHandler) event -> {
						if (canAction) {
							SelectionEvent.fire(VikiDropDown.this, child);
						}
						else {
							event.stopPropagation();
						}
					}, ClickEvent.getType()));
				}
			}
		});
	}

	@Override
	public void onMouseDown(MouseDownEvent event) {
		from = getElement().getScrollTop();
		fromY = event.getScreenY();
		lastY = fromY;
		// Both flags are set on every press, so a drag only blocks actions until the next
		// mouse-down.
		nowScrollable = true;
		canAction = true;
	}

	@Override
	public void onMouseMove(MouseMoveEvent event) {
		if (!nowScrollable) return;
		int toY = event.getScreenY();
		// Example: scrollTop 100 at press, press at screen Y 300, pointer now at 250 gives
		// scrollTop 150, so dragging up 50 pixels scrolls the content down 50.
		getElement().setScrollTop(from + fromY - toY);
		lastY = toY;
		
		// Once cleared, canAction stays false even if the pointer comes back within range.
		if (!canAction) return;
		canAction = Math.abs(lastY - fromY) < MAXIMUM_MOVED_PIXELS_FOR_ACTION;
	}

	@Override
	public void onMouseUp(MouseUpEvent event) {
		nowScrollable = false;
	}

	@Override
	public void add(Widget widget) {
		super.add(widget);
		registerHandlers(widget);
	}
	
	/**
	 * Walks the added widget and, recursively, every widget inside containers, so nested
	 * scroll-aware children are wired too.
	 */
	private void registerHandlers(IsWidget widget) {
		if (widget instanceof IsVikiScrollWidget) {
			IsVikiScrollWidget scrollWidget = (IsVikiScrollWidget)widget;
			// Switches the child to receiving events from here, e.g. VikiDoubtingButton drops its
			// own click trigger.
			scrollWidget.activateScrollBehavior();
			scrollWidget.addMouseDownHandler(e -> {
				// Mouse-down bubbles from the innermost child outward, so the innermost
				// scroll-aware widget is recorded and outer ones do not overwrite it.
				if (readyToActionChild == null) {
					readyToActionChild = e.getSource();
				}
			});
			scrollWidget.addMouseUpHandler(e -> {
				// Only the child recorded at mouse-down fires; outer children see a different
				// source and just clear the field.
				if (canAction && readyToActionChild == e.getSource()) {
					VikiScrollEvent event = new VikiScrollEvent();
					event.setNativeEvent(e.getNativeEvent());
					event.setRelativeElement(e.getRelativeElement());
					startPropagation(event, scrollWidget.asWidget());
				}
				readyToActionChild = null;
			});
		}
		if (widget instanceof HasWidgets) {
			HasWidgets container = (HasWidgets)widget;
			for (Widget child: container) registerHandlers(child);
		}
	}

	/**
	 * Fires the event on the widget, then on each ancestor in turn, stopping at a widget that is
	 * disabled or lacks HasEnabled, a missing parent, or this dropdown.
	 */
	private void startPropagation(VikiScrollEvent event, Widget widget) {
		if (!(widget instanceof HasEnabled) || !((HasEnabled)widget).isEnabled()) return;
		widget.fireEvent(event);
		Widget parent = widget.getParent();
		if (parent == null || parent == widget || parent == this) return;
		startPropagation(event, parent);
	}
}
