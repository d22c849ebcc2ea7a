/*
 * Control that holds a Boolean value and also accepts click handlers.
 */
package ru.vallera.viki.gwt.client.ui;

import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.user.client.ui.HasValue;

public interface BooleanValueChanger extends HasValue<Boolean>, HasClickHandlers {
}
